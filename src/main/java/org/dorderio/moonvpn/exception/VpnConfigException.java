/*
 * Unchecked exception with only the implicit no-argument constructor and no message.
 */
package org.dorderio.moonvpn.exception;

public class VpnConfigException extends RuntimeException {
}

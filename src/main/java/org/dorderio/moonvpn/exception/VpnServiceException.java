/*
 * Unchecked exception type carrying no message or cause, only its class.
 */
package org.dorderio.moonvpn.exception;

public class VpnServiceException extends RuntimeException {
}

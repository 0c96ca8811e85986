/*
 * Keeps an address and a prefix as mutable public fields, and converts through
 * CountryIpManager.IpRange for the mask and bit work.
 */
package org.dorderio.moonvpn.core;

import org.dorderio.moonvpn.util.CountryIpManager;

/**
 * An IPv4 address with a prefix length.
 */
public class CidrAddress {
  public String address;
  public int prefixLength;

  public CidrAddress(String ip, int prefix) {
    address = ip;
    prefixLength = prefix;
  }

  /** The prefix is 32 less the mask's trailing zero bits. */
  public CidrAddress(String ip, String mask) {
    this(ip, Math.max(0, 32 - Long.numberOfTrailingZeros(netmaskToLong(mask))));
  }

  public static long netmaskToLong(String mask) {
    return CountryIpManager.IpRange.ipToLong(mask);
  }

  public long toLong() {
    return CountryIpManager.IpRange.ipToLong(address);
  }

  /** Clears the host bits and says whether any were set. */
  public boolean clearHostBits() {
    long ip = toLong();
    long network = ip & (0xffffffffL << (32 - prefixLength));
    address = CountryIpManager.IpRange.longToIp(network);
    return network != ip;
  }

  @Override
  public String toString() {
    return address + "/" + prefixLength;
  }
}

/*
 * Carries one country's ranges text with a time value; the test shows
 * CountryIpManager.updateCountry storing that time under update_time_ plus the country code.
 */
package org.dorderio.moonvpn.model;

/**
 * A country's IP ranges: the text of a ranges file, one "ip/prefix" a line.
 */
public class CountryIpInfo {
  private final String countryCode;
  private final String ranges;
  private final long updateTime;

  public CountryIpInfo(String countryCode, String ranges, long updateTime) {
    this.countryCode = countryCode;
    this.ranges = ranges;
    this.updateTime = updateTime;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getRanges() {
    return ranges;
  }

  public long getUpdateTime() {
    return updateTime;
  }
}

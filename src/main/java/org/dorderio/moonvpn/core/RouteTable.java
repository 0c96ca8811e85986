/*
 * Collects the routes for the tunnel under the table's own lock, storing each as a network number
 * plus prefix and an include flag. The getters hand back fresh lists, so callers can iterate
 * without holding the lock.
 */
package org.dorderio.moonvpn.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dorderio.moonvpn.util.CountryIpManager;

/**
 * The routes pushed to the tunnel, each included in it or excluded from it.
 */
public class RouteTable {
  private final List<Route> routes = new ArrayList<Route>();

  public synchronized void add(CidrAddress address, boolean include) {
    routes.add(new Route(address, include));
  }

  public synchronized void clear() {
    routes.clear();
  }

  /** The included routes, in a new collection. */
  public synchronized Collection getRoutes() {
    List<Route> list = new ArrayList<Route>();
    for (Route route : routes) {
      if (route.include) {
        list.add(route);
      }
    }
    return list;
  }

  /**
   * Gives "a.b.c.d/n" strings for either the included or the excluded routes, in the order they
   * were added.
   */
  public synchronized List getRouteStrings(boolean include) {
    List<String> list = new ArrayList<String>();
    for (Route route : routes) {
      if (route.include == include) {
        list.add(route.toString());
      }
    }
    return list;
  }

  public static class Route {
    /**
     * The address is stored as given, host bits and all; contains masks both sides before
     * comparing.
     */
    private final long network;
    public final int prefixLength;
    public final boolean include;

    public Route(CidrAddress address, boolean include) {
      this.network = address.toLong();
      this.prefixLength = address.prefixLength;
      this.include = include;
    }

    public String getAddress() {
      return CountryIpManager.IpRange.longToIp(network);
    }

    /** Whether this route holds the other one. */
    public boolean contains(Route other) {
      if (other.prefixLength < prefixLength) {
        return false;
      }
      // With prefix 0 the long shift leaves no low bits, so both sides mask to 0 and every route
      // is held.
      long mask = 0xffffffffL << (32 - prefixLength);
      return (network & mask) == (other.network & mask);
    }

    @Override
    public String toString() {
      return getAddress() + "/" + prefixLength;
    }
  }
}

/*
 * Walks every interface the system reports and returns at the first one that is up and not
 * loopback. A SocketException while listing counts as no network, the same as finding none.
 */
package com.obrenor.ammandevotionalsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether there is a network: some network interface other than loopback is up.
 */
public class NetworkChecker {
  static boolean isAvailable() {
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (nif.isUp() && !nif.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      return false;
    }
    return false;
  }
}

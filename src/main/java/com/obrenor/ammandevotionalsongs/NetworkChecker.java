package com.obrenor.ammandevotionalsongs;

public class NetworkChecker {
  static boolean isAvailable() {
    return false;
  }
}

package com.solsario.sequelink.util;

/**
 * Class that determines the version of Java running. Do not instantiate
 * this class. All functions are class wide.
 */
public class JDKVersionChecker {
  /**
   * The property is compared as a plain string, so "1.1.8" sorts before "1.2" and counts as older,
   * while "1.10" or "11" sort after it.
   */
  private static final String VERS_1_2 = "1.2";
  private static boolean isJava2;
    
  static {
    String prop = System.getProperty("java.version");
    // A missing java.version leaves isJava2 true, so an undetected runtime is treated as 1.2 or
    // above.
    if (prop != null && VERS_1_2.compareTo(prop) > 0) {
      isJava2 = false;
    } else {
      isJava2 = true;
    }
  }
    
  private JDKVersionChecker() {
  }
    
    /**
     * Returns whether the JVM that this class is running under is 1.2 or above.
     * @return true for 1.2 or above, also when java.version couldn't be detected.
     */
  public static boolean isJava2() {
    return isJava2;
  }
  
}

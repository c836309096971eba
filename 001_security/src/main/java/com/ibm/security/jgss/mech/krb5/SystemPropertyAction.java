/*
 * Privileged action that returns the value of one system property, whose name is decoded once at
 * class load; the result is null if the property is not set.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

final class SystemPropertyAction implements PrivilegedAction {
  public Object run() {
    return System.getProperty(propertyName);
  }

  private static String propertyName;
  static {
    // XOR each character with a key chosen by its position
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 33 : 110 : 102 : 37 : 36;
    }
    propertyName = new String(chars).intern();
  }
}

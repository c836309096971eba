/*
 * Privileged action that looks up a public no-argument method, whose name is fixed at class load,
 * on the class given to the constructor.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class MethodLookupAction2 implements PrivilegedExceptionAction {
  private static String methodName;

  final Class type;

  MethodLookupAction2(Class type) {
    this.type = type;
  }

  public Object run() throws NoSuchMethodException {
    // getMethod finds public methods, inherited ones included; the empty parameter array selects
    // the no-argument form, and no match throws NoSuchMethodException.
    return type.getMethod(methodName, new Class[0]);
  }

  static {
    // XOR each character with a key chosen by its position
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 16 : 61 : 55 : 127 : 52;
    }
    methodName = new String(chars).intern();
  }
}

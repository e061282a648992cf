/*
 * Holds one global boolean switch, false until some code sets it.
 */
package com.tormerio.push;

public class SessionFlags {
    public static boolean enabled = false;
}

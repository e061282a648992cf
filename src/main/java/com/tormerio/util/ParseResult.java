/*
 * Pairs a parsed plist value with the child index to resume from.
 */
package com.tormerio.util;

class ParseResult {
    public Object value;
    public int nextIndex;
}

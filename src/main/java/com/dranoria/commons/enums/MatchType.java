/*
 * Four match kinds: exact, prefix, suffix, or no match at all.
 */
package com.dranoria.commons.enums;

public enum MatchType {
    exactlyMatch,
    prefixMatch,
    suffixMatch,
    noMatch
}

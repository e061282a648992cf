/*
 * Checks KeywordExtractor.extractKeyword, which turns a deal title into a short upper-case badge,
 * or null when nothing matches.
 */
package com.dranoria.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class KeywordExtractorTest {

    /** Each title hits a different pattern; the first pattern in the fixed order wins. */
    @Test
    public void titlesGiveTheBadgeOfTheirFirstMatchingPattern() {
        // Each row is a title and its expected badge. Where a title could fit several patterns the
        // order decides: a percent range yields an "UP TO" badge for its upper bound, not a
        // single-percent badge.
        String[][] cases = {
                {"Laptops under $500", "UNDER $500"},
                {"Cereal 2 boxes for $5", "$5"},
                {"Socks 3 for $10", "3 FOR $10"},
                {"Hotels $80-$120 a night", "FROM $80"},
                {"Save 10%-30% on toys", "UP TO 30% OFF"},
                {"20% or More Off bestsellers", "20% OFF"},
                {"Save 40% on fresh fruit", "40% OFF"},
                {"Save up to 30% on garden tools", "UP TO 30% OFF"},
                {"$50 Off wireless headphones", "$50 OFF"},
                {"Save $15 on running shoes", "$15 OFF"},
                {"Buy 2, Get 1 on all jeans", "BUY 2 GET 1"},
                {"Office chairs with delivery", "FREE SHIPPING"},
                {"Clearance on coats", "SALE"},
                {"Lamps now $19", "$19"},
                {"Free gift wrap", "FREE"},
        };
        for (String[] c : cases) {
            // The title is the failure message, so a broken row names itself.
            assertEquals(c[0], c[1], KeywordExtractor.extractKeyword(c[0]));
        }
        // A title with no price, percent or sale word gives null, not an empty string.
        assertNull(KeywordExtractor.extractKeyword("Weekly specials in store"));
    }
}

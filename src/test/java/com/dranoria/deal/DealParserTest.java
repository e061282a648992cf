/*
 * Drives DealParser.parseDeals with small RSS strings whose items carry namespaced deal fields,
 * and checks the Deal objects it returns in feed order. The item helper writes a complete item, so
 * each test varies only the id, title and expiry text.
 */
package com.dranoria.deal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DealParserTest {

    /**
     * The expiry is written exactly as given, so tests can pass it in dashed or slashed form.
     */
    private static String item(String id, String title, String expdate) {
        return "<item><title>" + title + "</title><link>http://d/" + id + "</link><description/>"
                + "<szgd:price>$1</szgd:price><szgd:merchant>Tech Depot</szgd:merchant><szgd:oldprice>$2</szgd:oldprice>"
                + "<szgd:imagelink>http://d/" + id + ".png</szgd:imagelink><szgd:category>home</szgd:category>"
                + "<szgd:expdate>" + expdate + "</szgd:expdate><szgd:instore/><szgd:web/>"
                + "<szgd:dealid>" + id + "</szgd:dealid><szgd:rank>1</szgd:rank></item>";
    }

    @Test
    public void itemsBecomeDealsWithSlashDatesAndTitleKeywords() {
        ArrayList deals = new DealParser().parseDeals("<rss xmlns:szgd=\"urn:x\"><channel><title>Feed</title>"
                + item("a1", "Save 20% on lamps", "12-31-2030") + item("a2", "Weekly specials", "01/02/2031")
                + "</channel></rss>");
        assertEquals(2, deals.size());
        Deal first = (Deal) deals.get(0);
        assertEquals("Save 20% on lamps", first.title);
        assertEquals("Tech Depot", first.merchant);
        assertEquals("http://d/a1.png", first.imageLink);
        // A dashed expiry is rewritten with slashes, so stored dates share one format.
        assertEquals("12/31/2030", first.expDate);
        // The keyword is derived from the title during parsing; a title matching no pattern leaves
        // it null.
        assertEquals("20% OFF", first.keyword);
        assertEquals("a1", first.dealID);
        assertNull(((Deal) deals.get(1)).keyword);
    }

    @Test
    public void anItemWithoutPriceOrExpiryLeavesThoseFieldsEmpty() {
        ArrayList deals = new DealParser().parseDeals("<rss xmlns:szgd=\"urn:x\"><channel>"
                + item("c1", "Save 20% on lamps", "12-31-2030")
                + "<item><title>Weekly specials</title><link>http://d/c2</link><szgd:dealid>c2</szgd:dealid></item>"
                + "</channel></rss>");
        Deal second = (Deal) deals.get(1);
        assertEquals("c2", second.dealID);
        // Elements missing from the item give empty strings rather than null, unlike the keyword.
        assertEquals("", second.currentPrice);
        assertEquals("", second.merchant);
        assertEquals("", second.expDate);
    }

    @Test
    public void aBrokenFeedKeepsTheItemsFinishedBeforeTheError() {
        ArrayList deals = new DealParser().parseDeals("<rss xmlns:szgd=\"urn:x\"><channel>"
                + item("b1", "$5 Off socks", "12-31-2030") + "<item><title>cut");
        assertEquals(1, deals.size());
        assertEquals("b1", ((Deal) deals.get(0)).dealID);
    }
}

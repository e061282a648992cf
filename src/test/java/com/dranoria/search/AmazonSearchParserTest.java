/*
 * Checks how the search parser reads an item search XML response and how its URL encoder escapes
 * text.
 */
package com.dranoria.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AmazonSearchParserTest {

    /** Items need a title and an EAN; the first medium image is kept and TotalPages is read. */
    @Test
    public void itemsWithoutTitleOrEanAreDroppedAndTheFirstMediumImageIsKept() {
        // Four items: one with images, one with no EAN, one with an empty title and one plain. The
        // middle two are expected to be dropped.
        ArrayList results = new AmazonSearchParser().parseResults("<ItemSearchResponse><Items><TotalPages>4</TotalPages>"
                + "<Item><SmallImage><URL>http://i/s.png</URL></SmallImage><MediumImage><URL>http://i/m1.png</URL></MediumImage>"
                + "<MediumImage><URL>http://i/m2.png</URL></MediumImage><ItemAttributes><Title>Lamp</Title><EAN>111</EAN></ItemAttributes></Item>"
                + "<Item><ItemAttributes><Title>No code</Title></ItemAttributes></Item>"
                + "<Item><ItemAttributes><Title></Title><EAN>222</EAN></ItemAttributes></Item>"
                + "<Item><ItemAttributes><Title>Desk</Title><EAN>333</EAN></ItemAttributes></Item></Items></ItemSearchResponse>");
        assertEquals(2, results.size());
        SearchResultItem lamp = (SearchResultItem) results.get(0);
        assertEquals("Lamp", lamp.title);
        assertEquals("111", lamp.ean);
        assertEquals("http://i/m1.png", lamp.imageLink);
        // TotalPages sits outside the Item elements yet is copied onto each result.
        assertEquals(4, lamp.totalPages);
        // An item with no image elements leaves its image link null.
        assertEquals(null, ((SearchResultItem) results.get(1)).imageLink);
    }

    @Test
    public void encodeEscapesReservedCharactersButNotPercentOrSpace() {
        // Colon, comma, plus, slash and equals are percent-encoded, while the space and the
        // percent sign pass through unchanged.
        assertEquals("a%3Ab%2Cc%2B%2F%3D %", new AmazonSearchParser().encode("a:b,c+/= %"));
    }
}

/*
 * Turns a Best Buy XML product response, fed through SAX callbacks, into ProductInfo entries
 * appended to a list the caller supplies. startElement opens a new ProductInfo on each product
 * element and starts text collection for name, salePrice, image and linkShareAffiliateUrl.
 * characters buffers that text, and endElement trims it into the matching field. On the closing
 * product tag, endElement sets a fixed source, condition, currency and weights before keeping the
 * item.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;

class BestBuyHandler extends DefaultHandler {
    final BestBuyParser bestBuyParser;
    /**
     * Owned by the caller. Products are appended in document order, and those added before a parse
     * failure stay here.
     */
    ArrayList items;
    ProductInfo currentProduct = null;
    /**
     * Becomes "product" on a product start tag and is cleared only on its end tag, so a tracked
     * element at any depth inside a product is captured.
     */
    String currentElement = "";
    String parentElement = "";

    private final StringBuilder textBuffer = new StringBuilder();
    private String text = null;
    /**
     * True from the start of a tracked element until the next end tag, which is when the buffered
     * text is taken.
     */
    private boolean collecting = false;


    public BestBuyHandler(BestBuyParser bestBuyParser, ArrayList items) {
        this.bestBuyParser = bestBuyParser;
        this.items = items;
    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
        if (collecting) {
            // SAX may deliver one text node in several chunks, so they are appended rather than
            // assigned.
            textBuffer.append(ch, start, length);
        }
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {


        if ("product".equals(qName)) {
            currentProduct.setSource("Best Buy");
            currentProduct.setAuthor("Best Buy");
            currentProduct.setCondition(ProductCondition.HSBarcodeProductConditionBrandNew);
            currentProduct.setCurrencyCode("USD");
            currentProduct.setQualityWeight(0);
            // Weights are looked up by the same name string that BestBuyParser.getParserName
            // returns.
            currentProduct.setSourceWeight(bestBuyParser.getSourceWeight("HSBarcodeBestBuyParser"));
            currentProduct.setRecommendationWeight(bestBuyParser.getRecommendationWeight("HSBarcodeBestBuyParser"));
            // Products whose name came out empty are not kept.
            if (currentProduct.getTitle().length() > 0) {
                items.add(currentProduct);
            }
            currentElement = "";
            parentElement = "";
        }
        if (collecting) {
            text = textBuffer.toString().trim();
            collecting = false;

            if ("name".equals(currentElement)  && parentElement.equals("product")) {
                currentProduct.setTitle(text);
            } else if ("salePrice".equals(currentElement)  && parentElement.equals("product")) {
                currentProduct.setPrice(ScannerUtils.parsePrice(text, false));
            } else if ("image".equals(currentElement)  && parentElement.equals("product")) {
                currentProduct.setImageURL(text);
            } else if ("linkShareAffiliateUrl".equals(currentElement)  && parentElement.equals("product")) {

                String linkUrl = text;
                // Splits on the question mark. Only a link with exactly one question mark is
                // rebuilt: each plus-and-space pair before it becomes a single space, and the
                // parts are rejoined with "?". For example, "a+ b?x=1" becomes "a b?x=1".
                String[] seperateString = linkUrl.split("\\u003F");
                if (seperateString.length == 2) {
                    String noSpaceBaseUrl = seperateString[0].replaceAll("\\u002B ", " ");
                    noSpaceBaseUrl += "?";
                    linkUrl = noSpaceBaseUrl + seperateString[1];
                }
                // Logs the raw text, not the rewritten link.
                Logger.logDebug("Best buy online url:" + text);
                currentProduct.setProductURL(linkUrl);
            }


        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        currentElement = qName;


        if ("product".equals(qName)) {
            currentProduct = new ProductInfo();
            parentElement="product";
        }

        if ("name".equals(currentElement)  && parentElement.equals("product") || "salePrice".equals(currentElement) && parentElement.equals("product") ||
                "image".equals(currentElement) && parentElement.equals("product") ||
                "linkShareAffiliateUrl".equals(currentElement) && parentElement.equals("product")) {
            // Clears text left from an earlier element so only this element's content is kept.
            textBuffer.setLength(0);
            collecting = true;
        }
        super.startElement(uri, localName, qName, attributes);
    }
}

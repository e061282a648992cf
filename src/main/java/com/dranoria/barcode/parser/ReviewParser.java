/*
 * Pulls a review count and an average star rating out of a review page's HTML by splitting on
 * fixed marker phrases rather than parsing markup. The language is chosen by searching the
 * lowercased page for a German, French or Japanese marker, with English as the default. That
 * choice sets the rating pattern, split phrase and indices used afterwards. The result holds the
 * count, then the rating, as strings, or the "No Review" or "ReviewCouldNotParseError" marker.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewParser {
    public ArrayList parseReviews(String data) {
        String regex = "[0-9][.][0-9] out of 5 stars";
        String noReviewStr = "There are no customer reviews yet.";
        String splitStr = "Customer Reviews";
        int substringStart = 0;
        int substringEnd = 3;
        int requiredParts = 2;
        int reviewCountIndex = 2;
        int starCountIndex = 2;
        // The checks run in order, so a page containing more than one marker uses the first that
        // matches.
        if (data.toLowerCase().indexOf("kundenrezensionen") != -1) {//For de
            regex = "[0-9][,][0-9] von 5 Sternen";
            noReviewStr = "Noch keine Kundenrezensionen vorhanden.";
            splitStr = "Kundenrezensionen";
            requiredParts = 2;
            reviewCountIndex = 2;
        } else if (data.toLowerCase().indexOf("commentaires en ligne") != -1) {//For fr
            regex = "[0-9][,][0-9] \u00e9toiles sur 5";
            noReviewStr = "Il n'y a pour l'instant aucun commentaire client.";
            splitStr = "Commentaires en ligne";
            requiredParts = 1;
            reviewCountIndex = 1;
        } else if (data.toLowerCase().indexOf("\u30ab\u30b9\u30bf\u30de\u30fc\u30ec\u30d3\u30e5\u30fc") != -1) {//For ja
            regex = "5\u3064\u661f\u306e\u3046\u3061 [0-9][.][0-9]";
            noReviewStr = "\u307e\u3060\u30ab\u30b9\u30bf\u30de\u30fc\u30ec\u30d3\u30e5\u30fc\u306f\u3042\u308a\u307e\u305b\u3093\u3002";
            splitStr = "\u30ab\u30b9\u30bf\u30de\u30fc\u30ec\u30d3\u30e5\u30fc";
            substringStart = 7;
            substringEnd = 10;
            requiredParts = 2;
            reviewCountIndex = 2;
        }
        String[] parts = data.split(splitStr);

        ArrayList results = null;
        // The split phrase has to produce more than requiredParts pieces: French needs one
        // occurrence, the others two.
        if (parts.length > requiredParts) {
            parts = parts[reviewCountIndex].split("</span>");
            results = new ArrayList();
            if (parts.length > starCountIndex) {
                // Commas and dots are removed, so a count such as "(1,234)" matches as "(1234)"
                // and is stored as "1234".
                String target = parts[1].replace(",", "");
                target = target.replace(".", "");

                Pattern p2 = Pattern.compile("[(][0-9]+[)]", Pattern.CASE_INSENSITIVE);
                Matcher m2 = p2.matcher(target);
                if (m2.find()) {
                    String reviewCount = target.substring(m2.start(), m2.end());
                    results.add(reviewCount.substring(1, reviewCount.length() - 1));
                }

                target = parts[starCountIndex];
                Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(target);
                if (m.find()) {
                    // Cuts the number out of the match: "4.5 out of 5 stars" yields characters 0
                    // to 3, "4.5". The Japanese pattern opens with a seven-character fixed prefix,
                    // so characters 7 to 10 are used there. German and French commas become dots,
                    // so "4,5" is stored as "4.5".
                    String starCount = target.substring(m.start(), m.end()).substring(substringStart, substringEnd);
                    results.add(starCount.replace(",", "."));
                }
            }


            // When the count or the rating is missing, the whole page is searched,
            // case-insensitively as a regex, for the no-review sentence between "</h1>" and "<br
            // />".
            if (results.size() != 2) {
                String target = String.format("</h1>%s<br />", noReviewStr);
                Pattern p3 = Pattern.compile(target, Pattern.CASE_INSENSITIVE);
                Matcher m3 = p3.matcher(data);
                if (m3.find()) {
                    results.add("No Review");
                }
            }

            // The error marker is added only if nothing at all was found.
            if (results.size() <= 0) {
                results.add("ReviewCouldNotParseError");
            }
        } else {
            results = new ArrayList();
            results.add("ReviewCouldNotParseError");
        }
        return results;
    }
}

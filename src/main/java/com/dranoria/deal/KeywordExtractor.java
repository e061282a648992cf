/*
 * Picks a short upper-case highlight for a deal title by trying a fixed list of case-insensitive
 * patterns in order and returning a rewrite of the first match. Once one rule matches, later rules
 * are never tried. A title that no rule matches gives null, and an empty title always does.
 */
package com.dranoria.deal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordExtractor {
	/**
	 * Order decides the result: "Save up to 20% Off" hits the "% Off" rule first and gives "20%
	 * OFF". "Lunch for $10-$12" hits the "for" rule and gives "$10" before the range rule is
	 * reached.
	 */
	public static String extractKeyword(String text) {
		String highlight = null;
		// under $10
		Pattern pattern = Pattern.compile("under [$][0-9]+", Pattern.CASE_INSENSITIVE);
		Matcher match = pattern.matcher(text);
		
		if (match.find()) {
			// "Shirts under $10" gives "UNDER $10".
			highlight = text.substring(match.start(), match.end()).toUpperCase();
			return highlight;
		}
		
		// for $10
		pattern = Pattern.compile("(?<![0-9] )for [$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// "Lunch for $10" gives "$10". A quantity right before "for" is left to "2 for $10".
			highlight = text.substring(match.start(), match.end()).replace("for ", "").toUpperCase();
			return highlight;
		}
		
		// 2 for $10
		pattern = Pattern.compile("[0-9]+ for [$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end()).toUpperCase();
			return highlight;
		}
		
		// $10-$12
		pattern = Pattern.compile("[$][0-9]+-[$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// Keeps the part before the dash: "$10-$12" gives "FROM $10".
			highlight = "from " + text.substring(match.start(), match.end()).split("-")[0];
			return highlight.toUpperCase();
		}
		
		// fr. $10
		pattern = Pattern.compile("fr. [$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// "fr. $10" gives "FROM $10".
			highlight = text.substring(match.start(), match.end()).replace("fr.", "From");
			return highlight.toUpperCase();
		}
		
		// XX%-xx% off
		pattern = Pattern.compile("[0-9]+[%]-[0-9]+[%] Off|Save [0-9]+[%]-[0-9]+[%]", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// Keeps the part after the dash: "20%-50% Off" gives "UP TO 50% OFF". "Save 20%-50%"
			// gives "up to 50%", which then gains " Off".
			highlight = "up to " + text.substring(match.start(), match.end()).split("-")[1];
			
			if (!highlight.toUpperCase().endsWith("OFF")) {
				highlight += " Off";
			}
			
			return highlight.toUpperCase();
		}
	
		// XX% off or More off
		pattern = Pattern.compile("[0-9]+[%] Off|[0-9]+[%] or More Off", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// "30% or More Off" gives "30% OFF".
			highlight = text.substring(match.start(), match.end()).replace(" or More", "");
			return highlight.toUpperCase();
		}
	
		// Save 20%
		pattern = Pattern.compile("Save [0-9]+[%]", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end()).replace("Save ", "");
			return (highlight + " Off").toUpperCase();
		}
		
		// Save up to 20%
		pattern = Pattern.compile("Save up to [0-9]+[%]", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end()).replace("Save up", "Up");
			return (highlight + " Off").toUpperCase();
		}
		
		// $10 off
		pattern = Pattern.compile("[$][0-9]+ Off", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end());
			return highlight.toUpperCase();
		}
		
		// Save $20
		pattern = Pattern.compile("Save [$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end()).replace("Save ", "");
			return (highlight + " Off").toUpperCase();
		}
		
		// Save up to $20
		pattern = Pattern.compile("Save up to [$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = text.substring(match.start(), match.end()).replace("Save up", "Up");
			return (highlight + " Off").toUpperCase();
		}
		
		// Buy 2, Get 1
		pattern = Pattern.compile("Buy [0-9]+[,] Get [0-9]+|Buy [0-9]+ Get [0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// "Buy 2, Get 1" becomes "BUY 2 GET 1", the same as the form without a comma.
			highlight = text.substring(match.start(), match.end()).replace(", ", " ");
			return highlight.toUpperCase();
		}
		
		// Shipping | Delivery
		pattern = Pattern.compile("Shipping|Delivery", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			// Any mention of shipping or delivery yields FREE SHIPPING, whether or not the title
			// says free.
			highlight = "Free Shipping";
			return highlight.toUpperCase();
		}
		
		// On Sale | Clearance
		pattern = Pattern.compile("On Sale|Clearance", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		if (match.find()) {
			highlight = "Sale";
			return highlight.toUpperCase();
		}
		
		// $10
		pattern = Pattern.compile("[$][0-9]+", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		// A bare amount such as "$25" is the fallback once every worded price rule has failed, and
		// only the first amount in the title is used.
		if (match.find()) {
			highlight = text.substring(match.start(), match.end());
			return highlight.toUpperCase();
		}
		
		// Free
		pattern = Pattern.compile("Free", Pattern.CASE_INSENSITIVE);
		match = pattern.matcher(text);
		
		// Returns the matched word in upper case, so any casing of "free" gives "FREE".
		if (match.find()) {
			highlight = text.substring(match.start(), match.end());
			return highlight.toUpperCase();
		}
		
		return highlight;
	}
}

/*
 * Static helpers for a scanned barcode: deriving a two-letter country code from its leading
 * characters through one long chain of range checks, testing OCR text against a match rule,
 * telling books from other goods by prefix, and turning a country code into a search domain. The
 * methods share no state and can be called in any order. getCountryCode returns null for short
 * input, so a caller passing its result to getDomain must check for null first, because getDomain
 * upper-cases its argument.
 */
package com.dranoria.barcode;

import com.tormerio.util.Logger;
import com.dranoria.commons.enums.MatchType;
import com.dranoria.commons.util.ScannerUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no fields and every method is static, so no instance is ever needed.
 */
public class CountryLookup {
    // Maps the GS1 prefix of a barcode to a country code.
    public static String getCountryCode(String barcode) {
        // Stays null only on the early return for short barcodes; every path that gets past the
        // parsing assigns a code.
        String code = null;
        int prefix;
        // Anything under 10 characters gets null, and a null barcode throws NullPointerException
        // here.
        if (barcode.length() < 10){
            return code;
        }
        Pattern letters = Pattern.compile("(?i)[a-z]");
        // substring(0, 3) cannot go out of range here because the length check above guarantees at
        // least 10 characters.
        Matcher m = letters.matcher(barcode.substring(0, 3));
        // A letter anywhere in the first three characters, e.g. "X12345678901", yields US without
        // any numeric parsing.
        if (m.find()){
            code = "US";
            return code;
        }else{
            // For 12-character codes only the first two characters form the prefix: "036000291452"
            // gives "03", Integer.valueOf makes it 3, formatting gives "03" and parseInt gives 3
            // again, so the prefix lies in 0..99. Every value in that span ends as US below,
            // through the 0-19, 30-39 and 60-99 branches or the final else.
            if (barcode.length() == 12) {
                String newBarcode = String.format("0%d", Integer.valueOf(barcode.substring(0, 2)));
                prefix = Integer.parseInt(newBarcode);
            } else {
                // Other lengths use the first three characters as a number, e.g. "4006381333931"
                // gives 400 and then DE. Any character there other than a digit or a leading sign
                // makes parseInt throw NumberFormatException, which is not caught.
                prefix = Integer.parseInt(barcode.substring(0, 3));
            }

            // Bounds are inclusive and no two branches overlap, so the first match is the only
            // match; single prefixes such as 380 or 729 are tested by equality. A new prefix must
            // go in a branch above the final else.
            if (19 >= prefix && prefix >= 0){
                code = "US";
            } else if (39 >= prefix && prefix >= 30){
                code = "US";
            } else if (99 >= prefix && prefix >= 60){
                code = "US";
            } else if (139 >= prefix && prefix >= 100){
                code = "US";
            } else if (379 >= prefix && prefix >= 300){
                code = "FR";
            } else if (380 == prefix){
                code = "BG";
            } else if (383 == prefix){
                code = "SI";
            } else if (385 == prefix){
                code = "HR";
            } else if (387 == prefix){
                code = "BA";
            } else if (440 >= prefix && prefix >= 400){
                code = "DE";
            } else if (459 >= prefix && prefix >= 450){
                code = "JP";
            } else if (469 >= prefix && prefix >= 460){
                code = "RU";
            } else if (470 == prefix){
                code = "KG";
            } else if (471 == prefix){
                code = "TW";
            } else if (474 == prefix){
                code = "EE";
            } else if (475 == prefix){
                code = "LV";
            } else if (476 == prefix){
                code = "AZ";
            } else if (477 == prefix){
                code = "LT";
            } else if (478 == prefix){
                code = "UZ";
            } else if (479 == prefix){
                code = "LK";
            } else if (480 == prefix){
                code = "PH";
            } else if (481 == prefix){
                code = "BY";
            } else if (482 == prefix){
                code = "UA";
            } else if (484 == prefix){
                code = "MD";
            } else if (485 == prefix){
                code = "AM";
            } else if (486 == prefix){
                code = "GE";
            } else if (487 == prefix){
                code = "KZ";
            } else if (489 == prefix){
                code = "HK";
            } else if (499 >= prefix && prefix >= 490){
                code = "JP";
            } else if (509 >= prefix && prefix >= 500 ){
                code = "GB";
            } else if (520 == prefix){
                code = "GR";
            } else if (528 == prefix){
                code = "LB";
            } else if (529 == prefix){
                code = "CY";
            } else if (531 == prefix){
                code = "MK";
            } else if (535 == prefix){
                code = "MT";
            } else if (539 == prefix){
                code = "IE";
            } else if (549 >= prefix && prefix >= 540){
                code = "BE";
            } else if (560 == prefix){
                code = "PT";
            } else if (569 == prefix){
                code = "IS";
            } else if (579 >= prefix && prefix >= 570){
                code = "DK";
            } else if (590 == prefix){
                code = "PL";
            } else if (594 == prefix){
                code = "RO";
            } else if (599 == prefix){
                code = "HU";
            } else if (601 >= prefix && prefix >= 600){
                code = "ZA";
            } else if (608 == prefix){
                code = "BH";
            } else if (609 == prefix){
                code = "MU";
            } else if (611 == prefix){
                code = "MA";
            } else if (613 == prefix){
                code = "DZ";
            } else if (616 == prefix){
                code = "KE";
            } else if (619 == prefix){
                code = "TN";
            } else if (621 == prefix){
                code = "SY";
            } else if (622 == prefix){
                code = "EG";
            } else if (624 == prefix){
                code = "LY";
            } else if (625 == prefix){
                code = "JO";
            } else if (626 == prefix){
                code = "IR";
            } else if (627 == prefix){
                code = "KW";
            } else if (628 == prefix){
                code = "SA";
            } else if (629 == prefix){
                code = "AE";
            } else if (649 >= prefix && prefix >= 640){
                code = "FI";
            } else if (695 >= prefix && prefix >= 690){
                code = "CN";
            } else if (709 >= prefix && prefix >= 700){
                code = "NO";
            } else if (729 == prefix){
                code = "IL";
            } else if (739 >= prefix && prefix >= 730){
                code = "SE";
            } else if (740 == prefix){
                code = "GT";
            } else if (741 == prefix){
                code = "SV";
            } else if (742 == prefix){
                code = "HN";
            } else if (743 == prefix){
                code = "NI";
            } else if (744 == prefix){
                code = "CR";
            } else if (745 == prefix){
                code = "PA";
            } else if (746 == prefix){
                code = "DO";
            } else if (750 == prefix){
                code = "MX";
            } else if (755 >= prefix && prefix >= 754){
                code = "CA";
            } else if (759 == prefix){
                code = "VE";
            } else if (769 >= prefix && prefix >= 760){
                code = "CH";
            } else if (770 == prefix){
                code = "CO";
            } else if (773 == prefix){
                code = "UY";
            } else if (775 == prefix){
                code = "PE";
            } else if (777 == prefix){
                code = "BO";
            } else if (779 == prefix){
                code = "AR";
            } else if (780 == prefix){
                code = "CL";
            } else if (784 == prefix){
                code = "PY";
            } else if (785 == prefix){
                code = "PE";
            } else if (786 == prefix){
                code = "EC";
            } else if (790 >= prefix && prefix >= 789){
                code = "BR";
            } else if (839 >= prefix && prefix >= 800){
                code = "IT";
            } else if (849 >= prefix && prefix >= 840){
                code = "ES";
            } else if (850 == prefix){
                code = "CU";
            } else if (858 == prefix){
                code = "SK";
            } else if (859 == prefix){
                code = "CZ";
            } else if (865 == prefix){
                code = "MN";
            } else if (867 == prefix){
                code = "KP";
            } else if (869 == prefix){
                code = "TR";
            } else if (879 >= prefix && prefix >= 870){
                code = "NL";
            } else if (880 == prefix){
                code = "KR";
            } else if (884 == prefix){
                code = "KH";
            } else if (885 == prefix){
                code = "TH";
            } else if (888 == prefix){
                code = "SG";
            } else if (890 == prefix){
                code = "IN";
            } else if (893 == prefix){
                code = "VN";
            } else if (899 == prefix){
                code = "ID";
            } else if (919 >= prefix && prefix >= 900){
                code = "AT";
            } else if (939 >= prefix && prefix >= 930){
                code = "AU";
            } else if (949 >= prefix && prefix >= 940){
                code = "NZ";
            } else if (955 == prefix){
                code = "MY";
            } else {
                code = "US";
            }
        }
        return code;
    }

    /**
     * Compares the lower-cased OCR text with the lower-cased "MatchWord", using the exact, prefix
     * or suffix test that the Integer under "MatchMethod" selects by MatchType ordinal. A missing
     * "MatchMethod" throws NullPointerException on unboxing. Example: word "Coke" with prefixMatch
     * accepts "coke zero" and rejects "diet coke".
     */
    public static boolean matchesRule(Map<String, Object> rule, String ocrResult){

        String input = ocrResult.toLowerCase();

        // Matching on ordinals ties stored rule numbers to the declaration order of MatchType, so
        // reordering its constants changes which test a stored number selects.
        if(((Integer)rule.get("MatchMethod")).intValue() == MatchType.exactlyMatch.ordinal()){

            if(!input.equals(((String)(rule.get("MatchWord"))).toLowerCase())){
                return false;
            }
        } else if(((Integer)rule.get("MatchMethod")).intValue() == MatchType.prefixMatch.ordinal()){

            if(!input.startsWith(((String)(rule.get("MatchWord"))).toLowerCase())){
                return false;
            }
        } else if(((Integer)rule.get("MatchMethod")).intValue() == MatchType.suffixMatch.ordinal()){

            if(!input.endsWith(((String)(rule.get("MatchWord"))).toLowerCase())){
                return false;
            }
        }
        // Any MatchMethod value other than the three handled ordinals accepts every input.
        return true;
    }

    /**
     * Returns "Books" for barcodes starting with 977, 978 or 979, the GS1 prefixes for ISSN
     * serials and ISBN books, and "Goods" for everything else, including an empty string.
     */
    public static String getProductType(String barcode){
        String productType = "Goods";
        if(barcode.startsWith("977") || barcode.startsWith("978") || barcode.startsWith("979")){
            productType = "Books";
        }
        return productType;
    }

    /**
     * Upper-cases the code before the lookup, so "de" and "DE" find the same entry. A null code
     * throws NullPointerException, and null is what getCountryCode yields for barcodes under 10
     * characters.
     */
    public static String getDomain(String countryCode) {
        String ret = (String) ScannerUtils.googleDomainMapping.get(countryCode.toUpperCase());
        if(ret == null) {
            ret = "www.google.com";
            Logger.logDebug("OUTPUT", "get domain Failed!");
        }
        return ret;
    }
}

package com.dranoria.barcode;

import com.tormerio.util.Logger;
import com.dranoria.commons.enums.MatchType;
import com.dranoria.commons.util.ScannerUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryLookup {
    // Maps the GS1 prefix of a barcode to a country code.
    public static String getCountryCode(String barcode) {
        String code = null;
        int last3;
        if (barcode.length() < 10){
            return code;
        }
        Pattern letters = Pattern.compile("(?i)[a-z]");
        Matcher m = letters.matcher(barcode.substring(0, 3));
        if (m.find()){
            code = "US";
            return code;
        }else{
            // A 12-digit code is read as UPC-A with an implied leading zero, so its prefix is 0
            // followed by its first two digits. For example, "49…" gives 49 and is treated as
            // prefix 049.
            if (barcode.length() == 12) {
                String newBarcode = String.format("0%d", Integer.valueOf(barcode.substring(0, 2)));;
                last3 = Integer.valueOf(newBarcode).intValue();
            } else {
                // Throws NumberFormatException if the first three characters are not digits, for
                // example symbols. Letters are already handled above.
                last3 = Integer.valueOf(barcode.substring(0, 3)).intValue();
            }

            // Branches are tested top to bottom and none overlap, so order only affects speed.
            // Prefixes in the gaps, for example 20–29, fall through to the final "US".
            if (19 >= last3 && last3 >= 0){
                code = "US";
            } else if (39 >= last3 && last3 >= 30){
                code = "US";
            } else if (99 >= last3 && last3 >= 60){
                code = "US";
            } else if (139 >= last3 && last3 >= 100){
                code = "US";
            } else if (379 >= last3 && last3 >= 300){
                code = "FR";
            } else if (380 == last3){
                code = "BG";
            } else if (383 == last3){
                code = "SI";
            } else if (385 == last3){
                code = "HR";
            } else if (387 == last3){
                code = "BA";
            } else if (440 >= last3 && last3 >= 400){
                code = "DE";
            } else if (459 >= last3 && last3 >= 450){
                code = "JP";
            } else if (469 >= last3 && last3 >= 460){
                code = "RU";
            } else if (470 == last3){
                code = "KG";
            } else if (471 == last3){
                code = "TW";
            } else if (474 == last3){
                code = "EE";
            } else if (475 == last3){
                code = "LV";
            } else if (476 == last3){
                code = "AZ";
            } else if (477 == last3){
                code = "LT";
            } else if (478 == last3){
                code = "UZ";
            } else if (479 == last3){
                code = "LK";
            } else if (480 == last3){
                code = "PH";
            } else if (481 == last3){
                code = "BY";
            } else if (482 == last3){
                code = "UA";
            } else if (484 == last3){
                code = "MD";
            } else if (485 == last3){
                code = "AM";
            } else if (486 == last3){
                code = "GE";
            } else if (487 == last3){
                code = "KZ";
            } else if (489 == last3){
                code = "HK";
            } else if (499 >= last3 && last3 >= 490){
                code = "JP";
            } else if (509 >= last3 && last3 >= 500 ){
                code = "GB";
            } else if (520 == last3){
                code = "GR";
            } else if (528 == last3){
                code = "LB";
            } else if (529 == last3){
                code = "CY";
            } else if (531 == last3){
                code = "MK";
            } else if (535 == last3){
                code = "MT";
            } else if (539 == last3){
                code = "IE";
            } else if (549 >= last3 && last3 >= 540){
                code = "BE";
            } else if (560 == last3){
                code = "PT";
            } else if (569 == last3){
                code = "IS";
            } else if (579 >= last3 && last3 >= 570){
                code = "DK";
            } else if (590 == last3){
                code = "PL";
            } else if (594 == last3){
                code = "RO";
            } else if (599 == last3){
                code = "HU";
            } else if (601 >= last3 && last3 >= 600){
                code = "ZA";
            } else if (608 == last3){
                code = "BH";
            } else if (609 == last3){
                code = "MU";
            } else if (611 == last3){
                code = "MA";
            } else if (613 == last3){
                code = "DZ";
            } else if (616 == last3){
                code = "KE";
            } else if (619 == last3){
                code = "TN";
            } else if (621 == last3){
                code = "SY";
            } else if (622 == last3){
                code = "EG";
            } else if (624 == last3){
                code = "LY";
            } else if (625 == last3){
                code = "JO";
            } else if (626 == last3){
                code = "IR";
            } else if (627 == last3){
                code = "KW";
            } else if (628 == last3){
                code = "SA";
            } else if (629 == last3){
                code = "AE";
            } else if (649 >= last3 && last3 >= 640){
                code = "FI";
            } else if (695 >= last3 && last3 >= 690){
                code = "CN";
            } else if (709 >= last3 && last3 >= 700){
                code = "NO";
            } else if (729 == last3){
                code = "IL";
            } else if (739 >= last3 && last3 >= 730){
                code = "SE";
            } else if (740 == last3){
                code = "GT";
            } else if (741 == last3){
                code = "SV";
            } else if (742 == last3){
                code = "HN";
            } else if (743 == last3){
                code = "NI";
            } else if (744 == last3){
                code = "CR";
            } else if (745 == last3){
                code = "PA";
            } else if (746 == last3){
                code = "DO";
            } else if (750 == last3){
                code = "MX";
            } else if (755 >= last3 && last3 >= 754){
                code = "CA";
            } else if (759 == last3){
                code = "VE";
            } else if (769 >= last3 && last3 >= 760){
                code = "CH";
            } else if (770 == last3){
                code = "CO";
            } else if (773 == last3){
                code = "UY";
            } else if (775 == last3){
                code = "PE";
            } else if (777 == last3){
                code = "BO";
            } else if (779 == last3){
                code = "AR";
            } else if (780 == last3){
                code = "CL";
            } else if (784 == last3){
                code = "PY";
            } else if (785 == last3){
                code = "PE";
            } else if (786 == last3){
                code = "EC";
            } else if (790 >= last3 && last3 >= 789){
                code = "BR";
            } else if (839 >= last3 && last3 >= 800){
                code = "IT";
            } else if (849 >= last3 && last3 >= 840){
                code = "ES";
            } else if (850 == last3){
                code = "CU";
            } else if (858 == last3){
                code = "SK";
            } else if (859 == last3){
                code = "CZ";
            } else if (865 == last3){
                code = "MN";
            } else if (867 == last3){
                code = "KP";
            } else if (869 == last3){
                code = "TR";
            } else if (879 >= last3 && last3 >= 870){
                code = "NL";
            } else if (880 == last3){
                code = "KR";
            } else if (884 == last3){
                code = "KH";
            } else if (885 == last3){
                code = "TH";
            } else if (888 == last3){
                code = "SG";
            } else if (890 == last3){
                code = "IN";
            } else if (893 == last3){
                code = "VN";
            } else if (899 == last3){
                code = "ID";
            } else if (919 >= last3 && last3 >= 900){
                code = "AT";
            } else if (939 >= last3 && last3 >= 930){
                code = "AU";
            } else if (949 >= last3 && last3 >= 940){
                code = "NZ";
            } else if (955 == last3){
                code = "MY";
            } else {
                code = "US";
            }
        }
        return code;
    }

    /**
     * Case-insensitive. MatchMethod holds an ordinal of MatchType, so reordering that enum changes
     * the meaning of stored rules. Any other method value matches everything. MatchMethod must be
     * an Integer and MatchWord a String.
     */
    public static boolean matchesRule(Map<String, Object> rule, String ocrResult){

        String input = ocrResult.toLowerCase();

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
        return true;
    }

    public static String getProductType(String barcode){
        String productType = "Goods";
        // 977, 978 and 979 are the periodical and book prefixes, ISSN and ISBN.
        if(barcode.startsWith("977") || barcode.startsWith("978") || barcode.startsWith("979")){
            productType = "Books";
        }
        return productType;
    }

    public static String getDomain(String countryCode) {
        String ret = (String) ScannerUtils.googleDomainMapping.get(countryCode.toUpperCase());;
        if(ret == null) {
            ret = "www.google.com";
            Logger.logDebug("OUTPUT", "get domain Failed!");
        }
        return ret;
    }
}

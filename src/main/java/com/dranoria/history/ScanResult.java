/*
 * Turns a ParsedResult into one history entry: a display category, an image path, the parsed field
 * maps, a title picked by code type, the raw content, and an index from a static counter that
 * BarcodeHistory.removeResults uses to find entries.
 */
package com.dranoria.history;

import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.parsed.ParsedResult;

import java.util.ArrayList;
import java.util.Map;

public class ScanResult {
    public ArrayList parsedFields = null;
    public int index;
    public String category = null;
    public String typeLabel = null;
    public String title = null;
    public String rawText = null;
    /**
     * Shared by all instances; each ParsedResult-based construction takes the current value and
     * then increments it, so the first entry gets 0.
     */
    public static int counter = 0;

    /**
     * Leaves index at 0 and every other field null.
     */
    public ScanResult(){
    }

    public ScanResult(ParsedResult product){
        this.category = ScannerUtils.toDisplayName(product.barcodeType);
        this.typeLabel = QrImageHelper.getImagePath(product.barcodeType);
        this.parsedFields = product.buildEntries();
        // Text codes take the "Text" value of the first field map; an empty field list throws
        // IndexOutOfBoundsException.
        if (product.barcodeType == QrType.QR_TEXT) {
            this.title = (String) ((Map) this.parsedFields.get(0)).get("Text");
        } else if(product.barcodeType == QrType.QR_CONTACT){
            // The title is overwritten on every pass, so it ends as the last map's "name" value,
            // null if that map has none, and only then falls back to product.name.
            for (int j = 0; j < this.parsedFields.size(); j++) {
                if (((Map) this.parsedFields.get(j)).get("name") != null) {

                }
                this.title = (String) ((Map) this.parsedFields.get(j)).get("name");
            }
            if(this.title == null) {
                this.title = product.name;
            }
        } else if(product.barcodeType == QrType.QR_EVENT) {
            // Same rule with "summary", falling back to eventSummary.
            for (int j = 0; j < this.parsedFields.size(); j++) {
                if (((Map) this.parsedFields.get(j)).get("summary") != null) {

                }
                this.title = (String) ((Map) this.parsedFields.get(j)).get("summary");
            }
            if(this.title == null) {
                this.title = product.eventSummary;
            }
        } else {
            this.title = product.rawContent;
        }
        this.rawText = product.rawContent;
        this.index = counter ++;

    }
}

/*
 * SearchManager calls load once, then buildUrl, where null means no request is sent, then
 * parseResults on the reply body.
 */
package com.dranoria.search;

import java.util.ArrayList;

public abstract class SearchParser {
    public abstract String buildUrl(String searchterm, String countryID, int offset);
    public abstract ArrayList parseResults(String resultString);
    public abstract void load();
}

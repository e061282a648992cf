/*
 * Four search engine statuses: ready, got result, no result, no connection.
 */
package com.dranoria.commons.enums;

public enum SearchEngineStatus {
    HSSearchEngineStatusReady,
    HSSearchEngineDidGetResult,
    HSSearchEngineNoResult,
    HSSearchEngineNoConnection
}

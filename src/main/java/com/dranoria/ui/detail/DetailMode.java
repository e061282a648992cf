/*
 * Four detail modes; ReviewsLoadTask reports the active one to analytics as "From".
 */
package com.dranoria.ui.detail;

public enum DetailMode {
    History, Enter, Favourite, Scan
}

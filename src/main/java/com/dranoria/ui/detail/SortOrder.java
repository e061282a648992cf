/*
 * Two constants naming the item-price and site-price sort choices.
 */
package com.dranoria.ui.detail;

/**
 * Choice between the sortByItemPrice and sortBySitePrice orderings.
 */
enum SortOrder {
    sortByItemPrice, sortBySitePrice
}

/*
 * Names the two ways the deals view can fail: no connection, or no deals.
 */
package com.dranoria.ui.deals;

enum DealsError {
    dealsErrorNoConnection,
    dealsErrorNoDeals
    
}

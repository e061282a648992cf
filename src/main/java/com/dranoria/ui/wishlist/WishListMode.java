/*
 * Two wish list screen modes, COMMON and SELECT; no logic here.
 */
package com.dranoria.ui.wishlist;

enum WishListMode {
    COMMON, SELECT;
}

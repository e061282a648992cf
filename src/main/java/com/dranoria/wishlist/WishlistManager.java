/*
 * Gives static access to every wishlist, held in one public list that must be assigned before any
 * method here runs, since each method dereferences it. Products are added to a list by its index,
 * skipping barcodes it already holds, and batches are looked up in the barcode history. Each
 * method saves through DataSaver after a change, and lists are deleted by index, matched on their
 * id.
 */
package com.dranoria.wishlist;

import android.util.Log;

import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.history.BarcodeHistory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class WishlistManager {
    private static WishlistManager instance = new WishlistManager();
    public static ArrayList<Wishlist> wishlists = null;
    
    public static ArrayList<Wishlist> getWishlists() {
        return wishlists;
    }
    
    /**
     * index must be in range for wishlists, or get throws. A product whose barcode is already in
     * the list is ignored, with no save.
     */
    public static void addProduct(int index, ProductSummary product) {
        Log.d("FFF", "The  current wishlist index is " +  index);
        Wishlist wishlist = (Wishlist)wishlists.get(index);
        
        Iterator iter = wishlist.items.iterator();
        while(iter.hasNext()) {
            ProductSummary prod  = (ProductSummary)iter.next();
            if(product.barcode.equals(prod.barcode)) {
                return;
            }
        }
        wishlist.addItem(product);
        
        DataSaver.save();
    }
    
    public static void addProducts(int index, Vector barcodes) {
        ArrayList history = BarcodeHistory.loadHistory();
        // An out-of-range index throws instead of returning null, so this check catches only null
        // entries; an empty history returns before any lookup.
        if(history.size() == 0 || wishlists.get(index) == null) {
            return;
        }
        Log.d("FFF", "The add to products index is" + index);
        Iterator iter = barcodes.iterator();
        while(iter.hasNext()) {
             String temp = (String)iter.next();
             Log.d("FFF", "The temple barcode is " + temp);
             ProductSummary summary = null;
             // The scan does not stop at a match, so if the history holds several entries with one
             // barcode, the last one wins.
             for(int i = 0; i < history.size(); i++) {
                 if(((ProductSummary)history.get(i)).barcode.equals(temp)) {
                     summary = (ProductSummary)history.get(i);
                 }  
             }
             if(summary == null) {
                 continue;
             }
             Log.d("FFF","The add to products barcode is" + summary.barcode);
             // addProduct saves on each product it adds, so a batch of n found barcodes saves up
             // to n times, plus once more at the end.
             addProduct(index, summary);
        }
        DataSaver.save();
    }
    
    public static void createWishlist(String name) {
        Wishlist wishlist = new Wishlist(name);
        wishlists.add(wishlist);
        
        DataSaver.save();
    }
    
    /**
     * Uses the same two-pass removal as Wishlist.removeItems, but matches on Wishlist id, so
     * positions are resolved before any entry is removed.
     */
    public static void removeWishlists(ArrayList indexesToDelete) {
        
        Iterator iter = indexesToDelete.iterator();
        ArrayList wishlistsToDelete = new ArrayList();
        while(iter.hasNext()) {
            int index = (int)iter.next();
            wishlistsToDelete.add(wishlists.get(index));
        }
        
        iter = wishlistsToDelete.iterator();
        while(iter.hasNext()) {
            Wishlist list = (Wishlist)iter.next();
            
            Iterator iter2 = wishlists.iterator();
            while(iter2.hasNext()) {
                Wishlist temp = (Wishlist)iter2.next();
                if(temp.id == list.id) {
                    iter2.remove();
                }
            }
        }
        
        DataSaver.save();
    }
}

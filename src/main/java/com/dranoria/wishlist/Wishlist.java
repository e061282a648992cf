/*
 * A named list of products whose id comes from a static counter shared by all instances, so ids
 * restart at 0 each run unless other code sets nextId. New items go to the front. itemCount is
 * kept alongside the list by hand, and removal saves through DataSaver.
 */
package com.dranoria.wishlist;

import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.image.DataSaver;

import java.util.ArrayList;
import java.util.Iterator;

public class Wishlist {
    public static int nextId = 0;
    public String name = "";
    public int id;
    public int itemCount = 0;
    /**
     * Within this class, only addItem and removeItems change items, and each keeps itemCount in
     * step with items.size().
     */
    public ArrayList<ProductSummary> items = new ArrayList();
    
    public Wishlist() {
        id = nextId;
        nextId++;
    }
    
    public Wishlist(String name) {
        this.name = name;
        this.itemCount = 0;
        this.items = new ArrayList();
        
        this.id = nextId;
        nextId++;
    }
    
    public void addItem(ProductSummary product) {
        this.itemCount++;
        // Newest first: index 0 holds the most recently added product.
        this.items.add(0, product);
    }
    
    /**
     * Indexes are resolved to products before anything is removed, so removals cannot shift the
     * positions still to be read. Every item whose barcode matches a chosen product is then
     * dropped, duplicates included; for example, indexes [0, 2] of [A, B, C] leave [B]. Each
     * element must be an in-range Integer.
     */
    public void removeItems(ArrayList indexesToDelete) {
        Iterator iter = indexesToDelete.iterator();
        ArrayList itemsToDelete = new ArrayList();
        while(iter.hasNext()) {
            int index = (int)iter.next();
            itemsToDelete.add(this.items.get(index));
        }
        
        iter = itemsToDelete.iterator();
        while(iter.hasNext()) {
            ProductSummary item = (ProductSummary)iter.next();
            Iterator iter2 = this.items.iterator();
            while(iter2.hasNext()) {
                ProductSummary temp = (ProductSummary)iter2.next();
                if(temp.barcode.equals(item.barcode)) {
                    iter2.remove();
                    this.itemCount--;
                }
            }
        }
        DataSaver.save();
    }
}

/*
 * Keeps the scan history in one static list that every caller shares, and calls DataSaver.save()
 * after each change to it. The list starts as null, so it must be assigned before addItem or
 * either remove method runs.
 */
package com.dranoria.history2;

import android.util.Log;

import com.dranoria.commons.util.image.DataSaver;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class HistoryManager {
	
	public static ArrayList items = null;
	
	
	public static ArrayList getItems() {
		return items;
	}
	
	
	public static void addItem(HistoryItem item) {
		items.add(item);
		DataSaver.save();
	}
	
	
	public static void removeItem(String text) {
		Iterator it = items.iterator();
		while(it.hasNext()) {
			HistoryItem item = (HistoryItem)it.next();
			if (item.text.equals(text)) {
				it.remove();
				break;
			}
		}
		DataSaver.save();
	}
	
	
	/**
	 * Indexes become items first, so removing entries can't shift later indexes. Each picked item
	 * then removes the first entry with equal text and deletes that entry's image file. An index
	 * out of range throws before anything is removed.
	 */
	public static void removeItems(Set indexes) {
		ArrayList itemsToRemove = new ArrayList();
		
		Iterator<Integer> indexIt = indexes.iterator();
		while (indexIt.hasNext()) {
			int index = indexIt.next();
			itemsToRemove.add((HistoryItem)items.get(index));
		}
		
		Iterator wholeIt = items.iterator();
		while (wholeIt.hasNext()) {
			HistoryItem item = (HistoryItem)wholeIt.next();
			//如果需删除的集合中存在同名字的条目，则删除
			Iterator sIt = itemsToRemove.iterator();
			while (sIt.hasNext()) {
				HistoryItem needRemoveItem = (HistoryItem)sIt.next();
				if (needRemoveItem.text.equals(item.text)) {
					
					//同时删除磁盘文件
					File file = new File(item.filePath);
					if (file.exists()) {
						if (file.delete()) {
							Log.d("DDD", "file delete success!");
						} else {
							Log.d("DDD", "file delete fail!");
						}
					}
					
					wholeIt.remove();
					sIt.remove();
					break;
				}
			}
		}
		DataSaver.save();
	}
}

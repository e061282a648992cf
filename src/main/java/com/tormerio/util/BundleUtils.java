/*
 * Converts a JSONObject into an Android Bundle one key at a time, choosing the typed put method
 * from each value's runtime class. The first matching branch wins, so the order of the tests
 * decides the stored type. A null object gives an empty Bundle.
 */
package com.tormerio.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleUtils {

	/**
	 * Example: {"n":1,"ok":true,"s":"hi","o":{"x":2}} gives int n=1, boolean ok=true, a
	 * CharSequence s="hi", and the String o="{\"x\":2}".
	 */
	public static Bundle toBundle(JSONObject jsonObject) {
		Bundle bundle = new Bundle();
		
		if(jsonObject!=null) {
			for (Iterator keys = jsonObject.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				// A JSONException on one key is printed and that key is skipped. The remaining
				// keys are still converted.
				try {
					Object value = jsonObject.get(key);

					if (value instanceof Boolean) {
						bundle.putBoolean(key, (Boolean) value);
					} else if (value instanceof Boolean[]) {
						bundle.putBooleanArray(key, (boolean[]) value);
					} else if (value instanceof Float) {
						bundle.putFloat(key, (Float) value);
					} else if (value instanceof Float[]) {
						bundle.putFloatArray(key, (float[]) value);
					} else if (value instanceof Integer) {
						bundle.putInt(key, (Integer) value);
					} else if (value instanceof Integer[]) {
						bundle.putIntArray(key, (int[]) value);
					} else if (value instanceof Double) {
						bundle.putDouble(key, (Double) value);
					} else if (value instanceof Double[]) {
						bundle.putDoubleArray(key, (double[]) value);
					} else if (value instanceof Byte) {
						bundle.putByte(key, (Byte) value);
					} else if (value instanceof Byte[]) {
						bundle.putByteArray(key, (byte[]) value);
					} else if (value instanceof Long) {
						bundle.putLong(key, (Long) value);
					} else if (value instanceof Long[]) {
						bundle.putLongArray(key, (long[]) value);
					} else if (value instanceof Character) {
						bundle.putChar(key, (Character) value);
					} else if (value instanceof char[]) {
						bundle.putCharArray(key, (char[]) value);
					} else if (value instanceof CharSequence) {
						bundle.putCharSequence(key, (CharSequence) value);
					} else if (value instanceof CharSequence[]) {
						bundle.putCharSequenceArray(key, (CharSequence[]) value);
					} else if (value instanceof Parcelable) {
						bundle.putParcelable(key, (Parcelable) value);
					} else if (value instanceof Parcelable[]) {
						bundle.putParcelableArray(key, (Parcelable[]) value);
					} else if (value instanceof Short) {
						bundle.putShort(key, (Short) value);
					} else if (value instanceof Short[]) {
						bundle.putShortArray(key, (short[]) value);
					} else if (value instanceof Serializable) {
						bundle.putSerializable(key, (Serializable) value);
					} else if (value instanceof String[]) {
						bundle.putStringArray(key, (String[]) value);
					} else if (value instanceof ArrayList) {
						List list = (List) value;
						Object obj = list.get(0);
						if (obj instanceof CharSequence) {
							bundle.putCharSequenceArrayList(key,
									(ArrayList) value);
						} else if (obj instanceof Integer) {
							bundle.putIntegerArrayList(key,
									(ArrayList) value);
						} else if (obj instanceof Parcelable) {
							bundle.putParcelableArrayList(key,
									(ArrayList) value);
						} else {
							bundle.putStringArrayList(key, (ArrayList) value);
						}

					} else if (value instanceof SparseArray) {
						bundle.putSparseParcelableArray(key, (SparseArray)value);
					} else if (value instanceof JSONObject) {
						bundle.putString(key, value.toString());
					} else {
						// Arrays are stored as their JSON text like nested objects; a JSON null as null.
						bundle.putString(key, JSONObject.NULL.equals(value) ? null : value.toString());
					}
				} catch (JSONException j) {
					j.printStackTrace();
				}
			}
		}

		return bundle;
	}
}

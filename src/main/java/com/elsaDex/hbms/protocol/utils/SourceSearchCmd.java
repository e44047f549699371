/*
 * Holds a search request: parallel arrays of key indexes and their byte values, plus whether it
 * targets all devices or one device that is set separately.
 */
package com.elsaDex.hbms.protocol.utils;

import com.elsaDex.hbms.protocol.Device;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SourceSearchCmd {
	private byte[][] search_condition;	//value of keys
	private int[] key_search; //indexes of keys
	private boolean targetAllDeviceMode = false;
	private Device targetDevice; 
	private ArrayList<Integer> format_search_keys = new ArrayList<Integer>();
	
	/**
	 * Wraps one key and its value, encoded as UTF-8, into one-element arrays.
	 */
	public SourceSearchCmd(int key, String value, boolean alldevice) throws UnsupportedEncodingException {
		this.key_search = new int[1];
		this.key_search[0] = key;
		this.search_condition = new byte[1][];
		this.search_condition[0] = value.getBytes("utf-8");
		this.targetAllDeviceMode = alldevice;
	}
	
	
	/**
	 * The arrays are stored as given, so key[i] pairs with value[i] and both need the same length.
	 */
	public SourceSearchCmd(int[] key, byte[][] value, boolean alldeivce) {
		this.key_search = key;
		this.search_condition = value;
		this.targetAllDeviceMode = alldeivce;
	}
	public Device getTargetDevice() {
		return targetDevice;
	}
	
	public void setTargetDevice(Device targetDevice) {
		this.targetDevice = targetDevice;
	}
	
	public boolean isTargetAllDeviceMode() {
		return targetAllDeviceMode;
	}


	public void setTargetAllDeviceMode(boolean targetAllDeviceMode) {
		this.targetAllDeviceMode = targetAllDeviceMode;
	}
	
	/**
	 * A null or empty list leaves the earlier keys in place; otherwise its contents replace them,
	 * copied so later changes to the caller's list do not show here.
	 */
	public void setFormatSearchConditions(ArrayList<Integer> list) {
		if (list != null && !list.isEmpty()) {
			format_search_keys.clear();
			format_search_keys.addAll(list);
		}
	}
	
	public int[] getSearchConditionKey() {
		return key_search;
	}
	
	public byte[][] getSearchConditionValues() {
		return search_condition;
	}
	
}

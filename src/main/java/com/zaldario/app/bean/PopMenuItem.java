package com.zaldario.app.bean;

/**
 * One item (label and icon) of CustomPopMenu.
 */
public class PopMenuItem {
	private String itemName;
	private int resId;

	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public int getResId() { return resId; }
	public void setResId(int resId) { this.resId = resId; }
}

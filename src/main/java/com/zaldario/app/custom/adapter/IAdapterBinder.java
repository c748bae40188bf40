/*
 * A single-method contract for binding an untyped data object to a view.
 */
package com.zaldario.app.custom.adapter;

public interface IAdapterBinder {
	public void setViewData(Object params);
}

/*
 * Single-method callback type whose OnCallback takes any number of arguments.
 */
package com.zaldario.app.async;

/**
 * 用于回调
 */
public interface ICallback
{
	public void OnCallback(Object... objects);
}

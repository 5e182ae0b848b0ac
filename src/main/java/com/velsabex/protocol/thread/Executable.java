/*
 * Wraps one unit of work that returns a T or throws.
 */
package com.velsabex.protocol.thread;

public abstract class Executable<T> {
	
	/**
	 * 具体执行方法 子类实现
	 */
	public abstract T execute() throws Exception;
}

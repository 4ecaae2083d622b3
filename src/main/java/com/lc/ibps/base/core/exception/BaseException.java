/*
 * Runtime exception with an optional state code.
 */
package com.lc.ibps.base.core.exception;

/**
 * 基础运行时异常，带状态码。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless it is set by the state-taking constructor.
	 */
	private int state;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause);
	}

	public BaseException(int state, String message, Object... args) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}

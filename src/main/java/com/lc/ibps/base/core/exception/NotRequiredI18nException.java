/*
 * BaseException subtype that always carries a state code; it passes no format arguments.
 */
package com.lc.ibps.base.core.exception;

/**
 * 不需要国际化的异常，消息原样返回。
 */
public class NotRequiredI18nException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NotRequiredI18nException(int state, String message) {
		super(state, message);
	}
}

/*
 * Collects validation messages; any message at all means the validation failed.
 */
package com.lc.ibps.base.framework.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验错误集合。
 */
public class ValidationErrors {

	/** 唯一值校验不通过的状态码 */
	public static final int STATE_UNIQUE_VALUE_EXIST = 6010106;

	private final List<String> messages = new ArrayList<String>();

	public boolean hasError() {
		return !messages.isEmpty();
	}

	/**
	 * Always returns the unique-value code, even when no message was added.
	 */
	public int getState() {
		return STATE_UNIQUE_VALUE_EXIST;
	}

	public void addError(String message) {
		messages.add(message);
	}

	/**
	 * 各条错误信息以分号连接。
	 */
	@Override
	public String toString() {
		// With no messages this returns an empty string.
		return String.join("; ", messages);
	}
}

/*
 * Carries a fixed ORA-01741 message and no cause or other state.
 */
package com.lc.ibps.base.db.exception;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * ORA-01741（非法的零长度标识符），达梦对应 SQLState 22000。
 */
public class Oracle1741Exception extends BaseException {

	private static final long serialVersionUID = 1L;

	public Oracle1741Exception() {
		super("ORA-01741: illegal zero-length identifier");
	}
}

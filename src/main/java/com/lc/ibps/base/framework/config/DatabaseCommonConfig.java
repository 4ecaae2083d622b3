/*
 * Spring binds the properties under com.lc.db.common into this bean. Every switch defaults to
 * false, so nothing is filtered, escaped or rewritten unless it is configured.
 */
package com.lc.ibps.base.framework.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据库公共配置（前缀 com.lc.db.common），开关默认关闭。
 */
@Component
@ConfigurationProperties(prefix = "com.lc.db.common")
public class DatabaseCommonConfig {

	/** 查询字段与参数名过滤特殊字符 */
	private boolean specialEnable = false;
	/** 特殊字符正则 */
	private String expressionSpecial = "['\";`()]|--|/\\*|\\*/";
	/** 含特殊字符时抛出异常，否则删除 */
	private boolean expressionSpecialException = false;
	/** 字符串参数值过滤特殊字符 */
	private boolean specialValueEnable = false;
	/** 字符串参数值转义 */
	private boolean escapeEnable = false;
	/** 表元数据查询使用 CASE WHEN 语句 */
	private boolean tableMetaCaseWhenEnabled = false;

	public boolean isSpecialEnable() {
		return specialEnable;
	}

	public void setSpecialEnable(boolean specialEnable) {
		this.specialEnable = specialEnable;
	}

	public String getExpressionSpecial() {
		return expressionSpecial;
	}

	/**
	 * A configured value replaces the default pattern entirely rather than extending it.
	 */
	public void setExpressionSpecial(String expressionSpecial) {
		this.expressionSpecial = expressionSpecial;
	}

	public boolean isExpressionSpecialException() {
		return expressionSpecialException;
	}

	public void setExpressionSpecialException(boolean expressionSpecialException) {
		this.expressionSpecialException = expressionSpecialException;
	}

	public boolean isSpecialValueEnable() {
		return specialValueEnable;
	}

	public void setSpecialValueEnable(boolean specialValueEnable) {
		this.specialValueEnable = specialValueEnable;
	}

	public boolean isEscapeEnable() {
		return escapeEnable;
	}

	public void setEscapeEnable(boolean escapeEnable) {
		this.escapeEnable = escapeEnable;
	}

	public boolean isTableMetaCaseWhenEnabled() {
		return tableMetaCaseWhenEnabled;
	}

	public void setTableMetaCaseWhenEnabled(boolean tableMetaCaseWhenEnabled) {
		this.tableMetaCaseWhenEnabled = tableMetaCaseWhenEnabled;
	}
}

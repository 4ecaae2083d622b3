/*
 * Status codes in the 60101xx range with message templates. ERROR_EXIST_DATASOURCE_XML uses a %s
 * placeholder and ERROR_UNIQUEVALUEMAP_NULL uses {} placeholders, so each text must be filled with
 * the matching formatter.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码与提示信息。
 */
public enum StateEnum {

	ERROR_SQL_FIELD_NOT_DEFAULT(6010101, "非空字段必须设置默认值"),
	ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER(6010102, "查询条件不允许包含特殊字符"),
	ERROR_SQL_TABLE_VIEW_NOT_EXIST(6010103, "表或视图不存在"),
	ERROR_EXIST_DATASOURCE_XML(6010104, "数据源配置文件【%s】不存在"),
	ERROR_UNIQUEVALUEMAP_NULL(6010105, "[{}]唯一值校验集合为空，实体【{}】");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}

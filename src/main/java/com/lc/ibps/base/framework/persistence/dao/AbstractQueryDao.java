/*
 * Base for read DAOs. It declares lookups by id, by latest record and by statement key, and offers
 * a fluent map builder for statement parameters.
 */
package com.lc.ibps.base.framework.persistence.dao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.lc.ibps.base.framework.persistence.entity.PO;

/**
 * 数据查询基类。
 *
 * @param <PK> 主键类型
 * @param <P>  PO类型
 */
public abstract class AbstractQueryDao<PK extends Serializable, P extends PO<PK>> {

	public abstract P get(PK id);

	public abstract P getLast();

	public abstract P getByKey(String sqlKey);

	public abstract P getByKey(String sqlKey, Object params);

	/**
	 * 参数构建器，如 b().a("ids", ids).p()。
	 */
	protected ParamBuilder b() {
		return new ParamBuilder();
	}

	protected static class ParamBuilder {

		/**
		 * A HashMap, so a repeated key keeps its last value, and null keys and values are allowed.
		 */
		private final Map<String, Object> params = new HashMap<>();

		public ParamBuilder a(String key, Object value) {
			params.put(key, value);
			return this;
		}

		public Map<String, Object> p() {
			// Returns the live map; further a() calls on the same builder change it.
			return params;
		}
	}
}

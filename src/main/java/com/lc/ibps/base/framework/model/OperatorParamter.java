/*
 * Immutable key/value pair with a Builder that collects pairs in insertion order and returns them
 * as an array. Duplicate keys are kept as separate entries.
 */
package com.lc.ibps.base.framework.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作参数（键值对）。
 */
public class OperatorParamter {

	private final String key;
	private final String value;

	public OperatorParamter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public static class Builder {

		private final List<OperatorParamter> paramters = new ArrayList<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, String value) {
			paramters.add(new OperatorParamter(key, value));
			return this;
		}

		public OperatorParamter[] build() {
			// Each call copies the current contents into a new array; the builder can keep adding
			// afterwards.
			return paramters.toArray(new OperatorParamter[0]);
		}
	}
}

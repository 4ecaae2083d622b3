/*
 * Serializes objects to JSON with one shared ObjectMapper.
 */
package com.lc.ibps.base.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON 工具。
 */
public class JacksonUtil {

	/**
	 * A default-configured mapper that is shared by all calls and never reconfigured here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// Wraps the checked Jackson exception so callers need not declare it.
			throw new BaseException(e);
		}
	}
}

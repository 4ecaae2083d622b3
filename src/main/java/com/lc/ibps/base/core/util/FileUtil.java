/*
 * Reads a classpath resource as UTF-8 text through Hutool.
 */
package com.lc.ibps.base.core.util;

import java.nio.charset.StandardCharsets;

import cn.hutool.core.io.resource.ResourceUtil;

/**
 * 文件工具。
 */
public class FileUtil {

	/**
	 * 读取类路径下的文本文件，不存在时抛出异常。
	 */
	public static String readByClassPath(String path) {
		return ResourceUtil.readStr(path, StandardCharsets.UTF_8);
	}
}

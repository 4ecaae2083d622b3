/*
 * Decrypts AES text with a key read from configuration on each call.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;

import com.lc.ibps.base.core.util.AppUtil;

import cn.hutool.crypto.SecureUtil;

/**
 * 加解密工具：AES（ECB/PKCS5Padding），密文为 Base64 或十六进制，密钥取自配置 db.encrypt-key（16/24/32 字节）。
 */
public class EncryptUtil {

	private static final String KEY_PROPERTY = "db.encrypt-key";

	public static String decrypt(String encrypted) {
		// The (String) cast selects the String-default overload. The property must be set, because
		// getBytes is called on it directly.
		String key = AppUtil.getProperty(KEY_PROPERTY, (String) null);
		return SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8)).decryptStr(encrypted, StandardCharsets.UTF_8);
	}
}

/*
 * Checks that StringResource exists, hands out its text as UTF-8 bytes, and reports their count as
 * its content length.
 */
package com.lc.ibps.base.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.util.StreamUtils;

class StringResourceTest {

	@Test
	void servesItsTextOnEveryReadAsUtf8() throws Exception {
		String text = "<mapper namespace=\"标签\"/>";
		StringResource resource = new StringResource(text);
		assertTrue(resource.exists());
		// getInputStream is read twice, so each call must give a new stream that starts at the
		// beginning.
		assertEquals(text, StreamUtils.copyToString(resource.getInputStream(), StandardCharsets.UTF_8));
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), StreamUtils.copyToByteArray(resource.getInputStream()));
		// The length counts UTF-8 bytes, not characters: each of the two Chinese characters takes
		// three bytes.
		assertEquals(text.getBytes(StandardCharsets.UTF_8).length, resource.contentLength());
	}
}

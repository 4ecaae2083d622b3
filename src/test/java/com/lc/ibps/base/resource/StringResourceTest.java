package com.lc.ibps.base.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;
import org.springframework.util.StreamUtils;

class StringResourceTest {

	@Test
	void servesItsText() throws Exception {
		StringResource resource = new StringResource("<mapper namespace=\"a\"/>");
		assertTrue(resource.exists());
		assertEquals("<mapper namespace=\"a\"/>", StreamUtils.copyToString(resource.getInputStream(), Charset.defaultCharset()));
	}
}

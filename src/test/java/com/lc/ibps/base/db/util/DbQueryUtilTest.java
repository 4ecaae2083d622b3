/*
 * Pins down the static helpers that turn query-form fields into SQL parts. getField builds
 * parameter keys, getCompare picks an operator, getObjValue and getRealObjValue convert text into
 * typed values, and special filters names, keys and values under DatabaseCommonConfig switches.
 * Each helper is driven by a type-code string, and every check is a fixed code-to-result pair with
 * no shared state.
 */
package com.lc.ibps.base.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;

import cn.hutool.core.date.DateUtil;

class DbQueryUtilTest {

	@Test
	void fieldKeys() {
		// The prefix before the dot is dropped; some codes give a begin_ key and others an end_
		// key.
		assertEquals("begin_age", DbQueryUtil.getField("NLS", "t.age"));
		assertEquals("begin_age", DbQueryUtil.getField("DL", "age"));
		assertEquals("end_age", DbQueryUtil.getField("BDGT", "age"));
		assertEquals("end_age", DbQueryUtil.getField("SNG", "t.age"));
		// This code adds a five-digit suffix, so only the key's shape is checked.
		assertTrue(DbQueryUtil.getField("SLMV", "t.name").matches("name_\\d{5}"));
		// An unknown code leaves just the bare column name.
		assertEquals("name", DbQueryUtil.getField("UNKNOWN", "t.name"));
	}

	@Test
	void compareOperators() {
		assertEquals(QueryOP.LESS, DbQueryUtil.getCompare("LLS"));
		assertEquals(QueryOP.LESS_EQUAL, DbQueryUtil.getCompare("FTL"));
		assertEquals(QueryOP.GREAT, DbQueryUtil.getCompare("DGT"));
		assertEquals(QueryOP.GREAT_EQUAL, DbQueryUtil.getCompare("NG"));
		assertEquals(QueryOP.IN, DbQueryUtil.getCompare("DMV"));
		assertEquals(QueryOP.RIGHT_LIKE, DbQueryUtil.getCompare("SLRMV"));
		assertEquals(QueryOP.EQUAL, DbQueryUtil.getCompare("S"));
	}

	@Test
	void typedValues() {
		assertEquals("x", DbQueryUtil.getObjValue("S", "x"));
		// The code picks the Java type: Integer 5, Long 5L, BigDecimal keeping scale 1.50, and
		// Double 2.5.
		assertEquals(5, DbQueryUtil.getObjValue("NLS", "5"));
		assertEquals(5L, DbQueryUtil.getObjValue("LG", "5"));
		assertEquals(new BigDecimal("1.50"), DbQueryUtil.getObjValue("BDL", "1.50"));
		assertEquals(2.5d, DbQueryUtil.getObjValue("DBGT", "2.5"));
		// Given a pattern, the text is parsed with it, so 12/01/2026 under MM/dd/yyyy is 1
		// December.
		Date date = (Date) DbQueryUtil.getObjValue("DL", "12/01/2026", "MM/dd/yyyy", true);
		assertEquals("2026-12-01", DateUtil.formatDate(date));
		// Multi-value text is split on commas and trimmed, so "1, 2" gives 1L and 2L.
		assertEquals(Arrays.asList(1L, 2L), DbQueryUtil.getObjValue("LMV", "1, 2"));
		// Like codes either wrap each part in % or only append %; getRealObjValue splits the same
		// input without adding wildcards.
		assertEquals(Arrays.asList("%a%", "%b%"), DbQueryUtil.getObjValue("SLMV", "a,b"));
		assertEquals(Arrays.asList("a%"), DbQueryUtil.getObjValue("SLRMV", "a", null, false));
		assertEquals(Arrays.asList("a", "b"), DbQueryUtil.getRealObjValue("SLLMV", "a,b", null));
		assertEquals(Arrays.asList("a"), DbQueryUtil.getRealObjValue("SLMV", "a", null, false));
	}

	@Test
	void specialCharacters() {
		DatabaseCommonConfig config = new DatabaseCommonConfig();
		// With the checks off, all three parts pass through unchanged.
		Triple<String, String, Object> off = DbQueryUtil.special(config, "na'me", "k;ey", "va'lue");
		assertEquals(Triple.of("na'me", "k;ey", "va'lue"), off);

		config.setSpecialEnable(true);
		// Once enabled, names and keys lose the quote and the semicolon, and "name--" loses its
		// dashes; the value stays as it is, a null key stays null, and a non-string value passes
		// through.
		assertEquals(Triple.of("name", "key", "va'lue"), DbQueryUtil.special(config, "na'me", "k;ey", "va'lue"));
		assertEquals(Triple.of("name", null, 1), DbQueryUtil.special(config, "name--", null, 1));

		config.setSpecialValueEnable(true);
		// Values are stripped only once setSpecialValueEnable is on as well.
		assertEquals("value", DbQueryUtil.special(config, "f", "p", "va'lue").getRight());

		config.setEscapeEnable(true);
		// Escaping puts a backslash before the dot.
		assertEquals("a\\.b", DbQueryUtil.special(config, "f", "p", "a.b").getRight());

		config.setExpressionSpecialException(true);
		// With the exception switch on, a special character in the name, key or value throws
		// BaseException instead of being removed.
		assertThrows(BaseException.class, () -> DbQueryUtil.special(config, "na'me", "p", "v"));
		assertThrows(BaseException.class, () -> DbQueryUtil.special(config, "f", "p;", "v"));
		assertThrows(BaseException.class, () -> DbQueryUtil.special(config, "f", "p", "v'"));
	}
}

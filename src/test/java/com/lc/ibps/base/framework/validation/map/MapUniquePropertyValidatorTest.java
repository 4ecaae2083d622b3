/*
 * Runs both Map unique-value validators against a temporary MariaDB table seeded with id 1 and
 * code A. A value fails if the table already holds it or another context has reserved it in the
 * shared DefaultConcurrentCollectionManager. MapUniquePropertyValidator keeps its context per
 * thread, and MapUniquePropertyInnerVariableValidator per instance. clearContext releases a
 * context's reservations and, as the checks show, also resets update mode, so update mode is set
 * again before each call that needs it.
 */
package com.lc.ibps.base.framework.validation.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.impl.DefaultConcurrentCollectionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 两种Map唯一性验证器在MariaDB上的校验：库中已有、在途占用、更新排除本行、释放、跳过。
 */
class MapUniquePropertyValidatorTest {

	private static final String TABLE = "t_uniq_" + Long.toString(System.nanoTime(), 36);
	private static JdbcTemplate jdbcTemplate;
	private static JdbcTemplateProvider provider;
	/**
	 * A new manager for each test method, so reservations never carry over between tests; within a
	 * test every validator shares it.
	 */
	private final DefaultConcurrentCollectionManager manager = new DefaultConcurrentCollectionManager();

	@BeforeAll
	static void createTable() {
		String host = System.getProperty("test.db.host", "127.0.0.1");
		jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://" + host + ":3306/ibps_test", "ibps", "ibps"));
		provider = new JdbcTemplateProvider(jdbcTemplate);
		// Setup needs a live MariaDB at test.db.host on port 3306; the table is dropped once all
		// tests are done.
		jdbcTemplate.execute("CREATE TABLE " + TABLE + " (id_ VARCHAR(64) PRIMARY KEY, code_ VARCHAR(64))");
		jdbcTemplate.update("INSERT INTO " + TABLE + " VALUES ('1', 'A')");
	}

	@AfterAll
	static void dropTable() {
		jdbcTemplate.execute("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Builds a check of code_ on the table, with id_ as the key column that lets an update skip
	 * the row's own record.
	 */
	private static MapUniquePropertyValidation row(String id, String code) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id_", id);
		data.put("code_", code);
		return new MapUniquePropertyValidation(TABLE, "id_", data, "code_");
	}

	@Test
	void existingValueAndUpdateOfOwnRow() {
		MapUniquePropertyValidator threadLocalValidator = new MapUniquePropertyValidator(manager, provider);
		MapUniquePropertyInnerVariableValidator innerValidator = new MapUniquePropertyInnerVariableValidator(manager, provider);
		for (AbstractMapUniquePropertyValidator validator : new AbstractMapUniquePropertyValidator[] { threadLocalValidator, innerValidator }) {
			Runnable updateMode = validator == threadLocalValidator ? () -> threadLocalValidator.setUpdate(true) : () -> innerValidator.setUpdate(true);
			// A new id with the stored code A fails with STATE_UNIQUE_VALUE_EXIST and a message
			// naming code_=A.
			ValidationErrors errors = validator.validate(row("2", "A"));
			validator.clearContext();
			assertTrue(errors.hasError(), validator.getClass().getSimpleName());
			assertEquals(ValidationErrors.STATE_UNIQUE_VALUE_EXIST, errors.getState());
			assertTrue(errors.toString().contains("code_=A】已存在"), errors.toString());

			updateMode.run();
			// In update mode the stored A belongs to id 1 itself, so it passes; id 2 with A still
			// clashes below.
			assertFalse(validator.validate(row("1", "A")).hasError(), "own row on update");
			validator.clearContext();
			updateMode.run();
			assertTrue(validator.validate(row("2", "A")).toString().contains("已存在"), "other row on update");
			validator.clearContext();
		}
	}

	@Test
	void clearContextResetsAfterAValidationThatReservedNothing() {
		MapUniquePropertyValidator threadLocalValidator = new MapUniquePropertyValidator(manager, provider);
		MapUniquePropertyInnerVariableValidator innerValidator = new MapUniquePropertyInnerVariableValidator(manager, provider);
		threadLocalValidator.setUpdate(true);
		// Forces "exists" for every update lookup; if it still applied after clearContext, FREE-1
		// below would fail.
		threadLocalValidator.setExistInDBExecutionForUpdate(values -> true);
		innerValidator.setUpdate(true);
		innerValidator.setExistInDBExecutionForUpdate(values -> true);
		for (AbstractMapUniquePropertyValidator validator : new AbstractMapUniquePropertyValidator[] { threadLocalValidator, innerValidator }) {
			// A null code reserves nothing; this shows clearContext still resets update mode and
			// the override in that case.
			validator.validate(row("2", null));
			validator.clearContext();
			assertFalse(validator.validate(row("3", "FREE-1")).hasError(), validator.getClass().getSimpleName());
			validator.clearContext();
		}
	}

	@Test
	void inFlightValueHeldUntilClearContext() throws Exception {
		// 同一实例，不同线程各是一个上下文
		MapUniquePropertyValidator validator = new MapUniquePropertyValidator(manager, provider);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// Another thread reserves B, and the main thread then sees it in use even through the
			// same validator, because each thread has its own context.
			assertFalse(other.submit(() -> validator.validate(row("2", "B"))).get().hasError());
			assertTrue(validator.validate(row("3", "B")).toString().contains("正在被其他操作使用"));
			// Both threads must clear: B is free again only after the other thread runs
			// clearContext on its own thread.
			validator.clearContext();
			other.submit(validator::clearContext).get();
			assertFalse(validator.validate(row("3", "B")).hasError());
			validator.clearContext();
		} finally {
			other.shutdown();
		}

		// 字段保存上下文的验证器：不同实例各是一个上下文，共用同一个在途值集合
		MapUniquePropertyInnerVariableValidator first = new MapUniquePropertyInnerVariableValidator(manager, provider);
		MapUniquePropertyInnerVariableValidator second = new MapUniquePropertyInnerVariableValidator(manager, provider);
		// first reserves C, and second, a separate context on the same manager, is refused until
		// first clears.
		assertFalse(first.validate(row("2", "C")).hasError());
		assertTrue(second.validate(row("3", "C")).toString().contains("正在被其他操作使用"));
		second.clearContext();
		first.clearContext();
		assertFalse(second.validate(row("3", "C")).hasError());
		second.clearContext();
	}

	@Test
	void skipValidation() {
		MapUniquePropertyValidator threadLocalValidator = new MapUniquePropertyValidator(manager, provider);
		MapUniquePropertyInnerVariableValidator innerValidator = new MapUniquePropertyInnerVariableValidator(manager, provider);
		// A skipped validator reports no error, even for A, which is already stored.
		threadLocalValidator.setSkipValidation();
		innerValidator.setSkipValidation();
		assertFalse(threadLocalValidator.validate(row("2", "A")).hasError());
		assertFalse(innerValidator.validate(row("2", "A")).hasError());
	}
}

/*
 * Builds a session factory on in-memory H2 whose mapping-all resource points at a temporary
 * directory, then starts MybatisMapperRefresh on that location and rewrites the mapper file. The
 * rewrite renames the select and changes the value in the SQL fragment. Finding the new statement,
 * losing the old one and reading 2 through the reused result map therefore shows that statements,
 * fragments and result maps were all rebuilt. destroy runs in finally.
 */
package com.lc.ibps.base.db.mybatis.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.lc.ibps.base.resource.StringResource;

/**
 * 启用热加载时，改动的映射文件（语句、结果映射、SQL片段）被重新加载。
 */
class MybatisMapperRefreshTest {

	/**
	 * %d becomes the constant in the cols fragment and %s becomes the select's id.
	 */
	private static final String MAPPER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"https://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n"
			+ "<mapper namespace=\"refresh.test\">\n"
			+ "<resultMap id=\"row\" type=\"map\"><result column=\"v\" property=\"v\"/></resultMap>\n"
			+ "<sql id=\"cols\">%d as v</sql>\n"
			+ "<select id=\"%s\" resultMap=\"row\">select <include refid=\"cols\"/></select>\n"
			+ "</mapper>";

	@Test
	void reloadsChangedMapper(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Refresh.xml");
		Files.writeString(file, String.format(MAPPER, 1, "first"));
		// A file: location with a wildcard, so the whole temporary directory is scanned.
		String location = "file:" + dir.toAbsolutePath() + "/*.xml";
		IbpsMybatisSqlSessionFactoryBean factory = new IbpsMybatisSqlSessionFactoryBean();
		factory.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:refresh;DB_CLOSE_DELAY=-1"));
		factory.setMappingAllLocation(new Resource[] { new StringResource("<mappers><mapper location=\"" + location + "\"/></mappers>") });
		SqlSessionFactory sqlSessionFactory = factory.getObject();
		Configuration configuration = sqlSessionFactory.getConfiguration();
		assertTrue(configuration.hasStatement("refresh.test.first"));

		MybatisMapperRefresh refresh = new MybatisMapperRefresh(new String[] { location }, configuration, 0, 1, true);
		try {
			Files.writeString(file, String.format(MAPPER, 2, "second"));
			// Moving the modification time 5 s ahead makes the file count as changed, even if the
			// rewrite lands within the file system's timestamp granularity of the first write.
			file.toFile().setLastModified(System.currentTimeMillis() + 5000);
			// Waits up to 50 × 100 ms for the reload; passing false to hasStatement skips building
			// incomplete statements during the check.
			for (int i = 0; i < 50 && !configuration.hasStatement("refresh.test.second", false); i++) {
				Thread.sleep(100);
			}
			// The old id must be gone, which shows the namespace was replaced rather than
			// extended.
			assertFalse(configuration.hasStatement("refresh.test.first", false));
			try (SqlSession session = sqlSessionFactory.openSession()) {
				Map<String, Object> row = session.selectOne("refresh.test.second");
				// The 2 can only come from the reloaded cols fragment; a stale fragment would
				// still yield 1.
				assertEquals(2, ((Number) row.get("v")).intValue());
			}
		} finally {
			refresh.destroy();
		}
	}
}

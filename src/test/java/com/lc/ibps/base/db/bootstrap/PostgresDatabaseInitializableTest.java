package com.lc.ibps.base.db.bootstrap;

import org.springframework.test.context.ActiveProfiles;

/**
 * 同 DatabaseInitializableTest，在 PostgreSQL 上（租户 schema ibps_tenant 按 schema 切换）。
 */
@ActiveProfiles("postgres")
class PostgresDatabaseInitializableTest extends DatabaseInitializableTest {
}

package com.lc.ibps.base.db.ddd.dao;

import org.springframework.test.context.ActiveProfiles;

/**
 * 同 MyBatisDaoImplTest，在 PostgreSQL 上。
 */
@ActiveProfiles("postgres")
class MyBatisDaoImplPostgresTest extends MyBatisDaoImplTest {
}

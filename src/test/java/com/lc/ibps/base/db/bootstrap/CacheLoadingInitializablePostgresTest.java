package com.lc.ibps.base.db.bootstrap;

import org.springframework.test.context.ActiveProfiles;

/**
 * 同 CacheLoadingInitializableTest，在 PostgreSQL 上。
 */
@ActiveProfiles("postgres")
class CacheLoadingInitializablePostgresTest extends CacheLoadingInitializableTest {
}

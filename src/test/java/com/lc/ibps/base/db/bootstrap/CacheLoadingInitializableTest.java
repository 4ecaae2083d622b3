/*
 * Drives the daoTest cache loader by hand against seeded rows and two passed tenants whose schemas
 * are CREATED. The repository records the tenant, the page number and whether the loader's Redis
 * lock is held on each page query. The loader records every id it loads. Comparing both lists
 * checks the tenant order, the paging and the locking. The Redis timestamp is then moved to check
 * the period skip and initialize(false).
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;
import org.springframework.test.annotation.DirtiesContext;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.BackendApplication;
import com.lc.ibps.base.core.bootstrap.InitializableRunner;
import com.lc.ibps.base.db.ddd.dao.DaoTestDao;
import com.lc.ibps.base.db.ddd.dao.DaoTestPo;
import com.lc.ibps.base.db.ddd.dao.DaoTestQueryDao;
import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImplTest;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.saas.context.TenantContext;

/**
 * 缓存加载（MariaDB，租户开启）：在 Redis 锁下经仓库分页重载整个区域，先默认租户再各审核通过的租户；
 * 周期内（含浮动）的自动执行跳过，initialize(false) 强制执行。
 */
@SpringBootTest(classes = BackendApplication.class, properties = { "db.host=${test.db.host:127.0.0.1}", "spring.application.name=cache-test",
		"com.lc.db.tenant.enabled=true", "com.lc.db.cache.caching=true", "com.lc.db.cache.regions.daoTest=1000, 60s",
		"com.lc.ibps.initialzation.daoTest.cache.batch.size=2" })
@Import({ CacheLoadingInitializableTest.DaoTestCacheLoading.class, CacheLoadingInitializableTest.DaoTestRepository.class })
@DirtiesContext
class CacheLoadingInitializableTest {

	/** 加载器由测试直接执行 */
	@MockBean
	InitializableRunner initializableRunner;
	// The loader bean is imported through @Import, and its loaded list grows across initialize
	// calls.
	@Autowired
	DaoTestCacheLoading loader;
	@Autowired
	DaoTestRepository repository;
	@Autowired
	DaoTestDao dao;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	RedissonClient redissonClient;
	@Value("${db.dbType}")
	String dbType;

	@Test
	void reloadsItsRegionPageByPageForEachTenantOncePerPeriod() {
		// Creates the DaoTest table for the active database type.
		MyBatisDaoImplTest.createTable(jdbcTemplate, dbType);
		List<DaoTestPo> rows = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			// Five rows named n1 to n5.
			rows.add(new DaoTestPo("n" + i, i));
		}
		dao.createMybatisBatch(rows);
		// Runs the tenant tables script for this database, then removes only the ct- rows so
		// reruns start from the same state.
		new ResourceDatabasePopulator(new ClassPathResource("sql/tenant/" + dbType + ".sql")).execute(jdbcTemplate.getDataSource());
		jdbcTemplate.update("delete from ibps_saas_tenant where id_ like 'ct-%'");
		jdbcTemplate.update("delete from ibps_saas_tenant_schema where tenant_id_ like 'ct-%'");
		// The tenants are inserted as ct-2 and then ct-1, yet ct-1 is expected first, so the
		// expected order does not come from insertion order.
		for (String tenant : List.of("ct-2", "ct-1")) {
			jdbcTemplate.update("insert into ibps_saas_tenant (id_, code_, status_) values (?, ?, 'passed')", tenant, tenant);
			jdbcTemplate.update("insert into ibps_saas_tenant_schema (tenant_id_, provider_id_, schema_status_) values (?, 'cache-test', 'CREATED')", tenant);
		}
		// The key is the loader's type plus .timestamp. Deleting it makes the first initialize
		// call below load.
		RAtomicLong timestamp = redissonClient.getAtomicLong(loader.getType() + ".timestamp");
		timestamp.delete();

		// 5 行、每批 2 条：每个租户 3 页，每行都经 findByIds 载入
		List<String> pages = List.of("null:1", "null:2", "null:3", "ct-1:1", "ct-1:2", "ct-1:3", "ct-2:1", "ct-2:2", "ct-2:3");
		// Five rows in batches of 2 give pages of 2, 2 and 1 rows. Three pages per tenant, for the
		// default tenant and two others, make nine entries.
		loader.initialize();
		// Any page queried without the lock would carry an unlocked suffix and fail this equality.
		assertEquals(pages, repository.pages);
		List<String> ids = rows.stream().map(DaoTestPo::getId).toList();
		// Every id appears three times in page order, once per tenant, because each tenant reads
		// the same table here.
		assertEquals(Stream.of(ids, ids, ids).flatMap(List::stream).toList(), loader.loaded);

		// 周期 60 秒、浮动 10 秒：上次在 45 秒前则跳过，55 秒前则执行；强制执行不看周期
		repository.pages.clear();
		timestamp.set(SystemClock.now() - 45_000);
		loader.initialize();
		assertEquals(List.of(), repository.pages);
		timestamp.set(SystemClock.now() - 55_000);
		loader.initialize();
		assertEquals(pages, repository.pages);
		// Pages are cleared before the forced run, so it is compared on its own.
		repository.pages.clear();
		// false forces the load even though the previous call has just set a fresh timestamp.
		loader.initialize(false);
		assertEquals(pages, repository.pages);
	}

	/** 测试区域 daoTest 的加载器 */
	@Component
	static class DaoTestCacheLoading extends AbstractCacheLoadingInitializable {

		@Autowired
		DaoTestRepository repository;
		final List<String> loaded = new ArrayList<>();

		@Override
		protected String getRegion() {
			// Must match the daoTest region configured in the test properties and the batch size
			// key.
			return "daoTest";
		}

		@Override
		public String getRegionName() {
			return "测试区域";
		}

		@Override
		protected void loading() {
			// The callback only records each id and returns null.
			loading(repository, getRegionName(), (String id) -> {
				loaded.add(id);
				return null;
			});
		}
	}

	/** 查询 DAO 上的仓库，记下每次分页查询时的租户与页码，以及是否在加载器的锁下 */
	@Component
	static class DaoTestRepository implements IRepository<String, DaoTestPo> {

		@Autowired
		DaoTestQueryDao queryDao;
		@Autowired
		RedissonClient redissonClient;
		final List<String> pages = new ArrayList<>();

		@Override
		public void setAsyncCache() {
		}

		@Override
		public void removeAsyncCache() {
		}

		@Override
		public List<DaoTestPo> queryByKey(String sqlKey, String cacheKey, QueryFilter queryFilter, boolean ignoreCache) {
			// The lock name is the loader's simple class name, and the check is true only if this
			// query runs on the thread holding it.
			boolean locked = redissonClient.getLock(DaoTestCacheLoading.class.getSimpleName()).isHeldByCurrentThread();
			// The default tenant has no id, so its entries read null:1, null:2 and so on.
			pages.add(TenantContext.getCurrentTenantId() + ":" + queryFilter.getPage().getPageNo() + (locked ? "" : " unlocked"));
			return queryDao.queryByQueryFilter(sqlKey, queryFilter);
		}

		@Override
		public List<DaoTestPo> findByIds(List<String> ids) {
			return queryDao.findByIds(ids);
		}
	}
}

package com.lc.ibps.base.db.ddd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.base.BackendApplication;
import com.lc.ibps.base.core.context.DefaultCurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.base.saas.context.TenantContext;

import cn.hutool.core.map.MapUtil;

/**
 * 经启动后的程序的 bean 跑 DAO（MariaDB；子类 PostgreSQL）：写入与唯一值校验、查询与分页、MyBatis-Plus 的审计字段填充。
 */
@SpringBootTest(classes = BackendApplication.class, properties = "db.host=${test.db.host:127.0.0.1}")
@DirtiesContext
public class MyBatisDaoImplTest {

	@Autowired
	DaoTestDao dao;
	@Autowired
	DaoTestQueryDao queryDao;
	@Autowired
	DaoTestMapper mapper;
	@Autowired
	DefaultCurrentContext currentContext;
	@Autowired
	JdbcTemplate jdbcTemplate;
	/**
	 * Only the value "postgres" is compared; any other value takes the MariaDB branches.
	 */
	@Value("${db.dbType}")
	String dbType;

	/** 建空表 ibps_dao_test，缓存加载测试也用 */
	public static void createTable(JdbcTemplate jdbcTemplate, String dbType) {
		// PostgreSQL has no datetime type, so it gets timestamp; any other dbType gets datetime.
		String time = "postgres".equals(dbType) ? "timestamp" : "datetime";
		// Dropping first means each test sees an empty table, whatever an earlier test or run left
		// behind.
		jdbcTemplate.execute("drop table if exists ibps_dao_test");
		// tenant_id has no field in DaoTestPo; writesFillTheFixedFields reads it back as t1, the
		// tenant set in setUp.
		jdbcTemplate.execute("create table ibps_dao_test (id varchar(64) primary key, name varchar(64), amount int, create_time " + time
				+ ", update_time " + time + ", create_by varchar(64), update_by varchar(64), ip varchar(64), tenant_id varchar(64),"
				+ " create_ip varchar(64), update_ip varchar(64), deleted varchar(1))");
	}

	@BeforeEach
	void setUp() {
		createTable(jdbcTemplate, dbType);
		user("u1", "10.0.0.1");
		TenantContext.setTenant(Map.of("id", "t1"));
	}

	@AfterEach
	void tearDown() {
		// Both contexts are reset so the next test does not see this test's user or tenant.
		currentContext.cleanAll();
		TenantContext.setTenant(null);
	}

	@Test
	void writesFillTheFixedFields() {
		// b is given its own creator so the test can show that create keeps a caller-supplied
		// createBy, while a's createBy is filled from u1.
		DaoTestPo a = new DaoTestPo("a", 1), b = new DaoTestPo("b", 2);
		b.setCreateBy("caller");
		dao.create(a);
		dao.create(b);
		DaoTestPo row = queryDao.get(a.getId());
		assertEquals(List.of("a", "u1", "u1", "10.0.0.1", "t1"), Arrays.asList(row.getName(), row.getCreateBy(), row.getUpdateBy(), row.getIp(), row.getTenantId()));
		assertTrue(row.getCreateTime() != null && row.getUpdateTime() != null);
		assertEquals("caller", queryDao.get(b.getId()).getCreateBy());
		// The entity's dbType is set only when running on PostgreSQL; on MariaDB it stays null.
		assertEquals("postgres".equals(dbType) ? dbType : null, a.getDbType());

		// 更新：更新时间、更新人与 IP 总被覆盖；名称未变，库中这行自己的值不算重复
		user("u2", "10.0.0.2");
		a.setAmount(5);
		// The epoch value makes the later getTime() > 0 check detect that update replaced the
		// caller's time.
		a.setUpdateTime(new Date(0));
		dao.update(a);
		row = queryDao.get(a.getId());
		assertEquals(List.of(5, "u1", "u2", "10.0.0.2"), Arrays.asList(row.getAmount(), row.getCreateBy(), row.getUpdateBy(), row.getIp()));
		assertTrue(row.getUpdateTime().getTime() > 0);
		dao.delete(a.getId());
		assertNull(queryDao.get(a.getId()));

		List<DaoTestPo> batch = List.of(new DaoTestPo("c", 3), new DaoTestPo("d", 4), new DaoTestPo("e", 5));
		// Rows c, d and e are created and then renamed c2, d2 and e2; a was deleted above, so the
		// name list is b, c2, d2, e2.
		dao.createMybatisBatch(batch);
		batch.forEach(po -> po.setName(po.getName() + "2"));
		dao.updateMybatisBatch(batch);
		assertEquals(List.of("b", "c2", "d2", "e2"), queryDao.findList("names"));
		batch.forEach(po -> po.setAmount(po.getAmount() * 10));
		// The named statement updateAmount writes the tenfold amounts: b keeps 2, and c2, d2 and
		// e2 go from 3, 4 and 5 to 30, 40 and 50.
		dao.updateBatchByKey("updateAmount", batch);
		assertEquals(List.of(2, 30, 40, 50), queryDao.find().stream().map(DaoTestPo::getAmount).collect(Collectors.toList()));
		// Deleting c2 and d2 by id leaves b and e2.
		dao.deleteByIds(batch.get(0).getId(), batch.get(1).getId());
		assertEquals(List.of("b", "e2"), queryDao.findList("names"));
	}

	@Test
	void takenUniqueValueIsRefusedAndNothingWritten() {
		// b is kept as an object so it can be renamed to the taken value a below.
		DaoTestPo b = new DaoTestPo("b", 2);
		dao.create(new DaoTestPo("a", 1));
		dao.create(b);
		BaseException e = assertThrows(BaseException.class, () -> dao.create(new DaoTestPo("a", 3)));
		// The uniqueness message is carried by the cause of the BaseException, not by the
		// BaseException itself.
		assertEquals("【DaoTestPo】属性【name】的值【a】已存在", e.getCause().getMessage());
		// A batch with one clashing name (a) writes nothing, which is why c is absent from the
		// final list.
		assertThrows(BaseException.class, () -> dao.createMybatisBatch(List.of(new DaoTestPo("c", 3), new DaoTestPo("a", 4))));
		b.setName("a");
		assertThrows(BaseException.class, () -> dao.update(b));
		// After the three refused writes the table still holds exactly a and b.
		assertEquals(List.of("a", "b"), queryDao.findList("names"));
	}

	@Test
	void concurrentUpdateReservesItsValue() throws Exception {
		// Both rows are renamed to the same target E-9, so whichever update reserves it first must
		// block the other writers.
		DaoTestPo e1 = new DaoTestPo("E-1", 1), e2 = new DaoTestPo("E-2", 2);
		dao.create(e1);
		dao.create(e2);
		e1.setName("E-9");
		e2.setName("E-9");
		boolean pg = "postgres".equals(dbType);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// 另一连接锁表：校验照常查询，写入等锁，e1 的更新停在写入
		try (Connection lock = jdbcTemplate.getDataSource().getConnection(); Statement st = lock.createStatement()) {
			// With autocommit off, the PostgreSQL share lock is held until rollback; MariaDB's
			// LOCK TABLES is held until unlock tables.
			lock.setAutoCommit(false);
			st.execute(pg ? "lock table ibps_dao_test in share mode" : "lock tables ibps_dao_test read");
			Future<?> first = pool.submit(() -> dao.update(e1));
			try {
				String waiting = pg ? "select count(*) from pg_locks where not granted"
						: "select count(*) from information_schema.processlist where state like 'Waiting for table%'";
				// Polls up to 100 times at 50 ms (about 5 s) until the database reports a waiting
				// lock, meaning e1's update is blocked in its write; without the wait the later
				// calls could run before e1 has reserved E-9.
				for (int i = 0; i < 100 && jdbcTemplate.queryForObject(waiting, Integer.class) == 0; i++) {
					Thread.sleep(50);
				}
				// Both a second update and a fresh create of E-9 must fail within 5 seconds with
				// the in-use message, instead of queueing behind the lock.
				for (Runnable second : List.<Runnable>of(() -> dao.update(e2), () -> dao.create(new DaoTestPo("E-9", 3)))) {
					ExecutionException e = assertThrows(ExecutionException.class, () -> pool.submit(second).get(5, TimeUnit.SECONDS));
					// The message sits two causes deep: ExecutionException wraps the DAO's
					// exception, which in turn wraps the exception carrying the text.
					assertEquals("【DaoTestPo】属性【name】的值【E-9】正在被其他操作使用", e.getCause().getCause().getMessage());
				}
			} finally {
				// The lock must be released before first.get(), or e1's update would never finish.
				if (pg) {
					lock.rollback();
				} else {
					st.execute("unlock tables");
				}
			}
			// get() rethrows any failure from e1's update, so the test also proves that the
			// reserving writer succeeded.
			first.get();
		} finally {
			// shutdownNow interrupts pool threads even when an assertion failed while they were
			// blocked.
			pool.shutdownNow();
		}
		// E-9 comes from e1 and E-2 from the refused e2; the refused create added no row.
		assertEquals(List.of("E-2", "E-9"), queryDao.findList("names"));
	}

	@Test
	void readsAndPages() {
		List<DaoTestPo> rows = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			rows.add(new DaoTestPo("n" + i, i));
		}
		// Five rows n1 to n5 with amounts 1 to 5; min3 selects the rows with amount 3 or more,
		// that is n3, n4 and n5.
		dao.createMybatisBatch(rows);
		Map<String, Object> min3 = MapUtil.of("minAmount", 3);
		assertEquals("n2", queryDao.get(rows.get(1).getId()).getName());
		assertEquals("n5", queryDao.getLast().getName());
		// countAll gives 5; count and countByKey under min3 give 3; maxAmount under min3 gives 5.
		assertEquals(List.of(5, 3, 3, 5), List.of(queryDao.countAll(), queryDao.count(min3), queryDao.countByKey("countAll", min3),
				queryDao.getOne("maxAmount", min3)));
		assertEquals(List.of("n1", "n2", "n3", "n4", "n5"), names(queryDao.find()));
		assertEquals(5, queryDao.findAll().size());
		assertEquals(List.of("n3", "n4", "n5"), names(queryDao.findAll(min3)));
		// DefaultPage(2, 2) is page 2 of size 2: n3 and n4 out of 5 rows, 3 pages (5 / 2 rounded
		// up).
		assertPage(queryDao.findPaged(new DefaultPage(2, 2)), List.of("n3", "n4"), 5, 3);
		// The ids are passed in reverse order, yet the result is n1, n2, so the result order does
		// not follow the id list.
		assertEquals(List.of("n1", "n2"), names(queryDao.findByIds(List.of(rows.get(1).getId(), rows.get(0).getId()))));
		assertEquals(List.of("n3", "n4", "n5"), names(queryDao.findByKey("find", min3)));
		// Page 2 of size 2 over n3 to n5 leaves only n5.
		assertEquals(List.of("n5"), names(queryDao.findByKey("find", min3, new DefaultPage(2, 2))));
		assertEquals(List.of("n3", "n4", "n5"), queryDao.findList("names", min3));
		// query applies the same paging and also reports the totals: n5, 3 rows, 2 pages.
		assertPage(queryDao.query("query", min3, new DefaultPage(2, 2)), List.of("n5"), 3, 2);

		// The field logic amount > 1 and a defaultWhere that excludes n5 leave n2 to n4; sorted by
		// amount descending, page 1 of size 2 gives n4 and n3, with total 3 and 2 pages.
		DefaultQueryFilter filter = new DefaultQueryFilter();
		filter.setFieldLogic(() -> "amount > 1");
		filter.getParams().put("defaultWhere", "name <> 'n5'");
		filter.addFieldSort("amount", FieldSort.Direction.DESC);
		filter.setPage(new DefaultPage(1, 2));
		assertPage(queryDao.queryByQueryFilter("query", filter), List.of("n4", "n3"), 3, 2);
		// The count ignores the filter's page and returns all 3 matches.
		assertEquals(3, queryDao.countByQueryFilter("countAll", filter));
	}

	@Test
	void metaObjectHandlerFillsMybatisPlusInsertAndUpdate() {
		DaoTestPo po = new DaoTestPo("m", 1);
		// mapper.insert bypasses the project's DAO, so these values come only from the
		// MyBatis-Plus fill: creator u1, the IP in both ip and createIp, and deleted set to N.
		mapper.insert(po);
		DaoTestPo row = queryDao.get(po.getId());
		assertEquals(List.of("u1", "10.0.0.1", "10.0.0.1", "N"), Arrays.asList(row.getCreateBy(), row.getIp(), row.getCreateIp(), row.getDeleted()));
		assertNotNull(row.getCreateTime());

		user("u2", "10.0.0.2");
		DaoTestPo change = new DaoTestPo(null, 2);
		change.setId(po.getId());
		mapper.updateById(change);
		row = queryDao.get(po.getId());
		// createBy stays u1 while updateBy and updateIp take u2's values, and amount is written as
		// 2.
		assertEquals(List.of(2, "u1", "u2", "10.0.0.2"), Arrays.asList(row.getAmount(), row.getCreateBy(), row.getUpdateBy(), row.getUpdateIp()));
		assertNotNull(row.getUpdateTime());
	}

	/**
	 * Sets the user id and IP that the DAO and the fill handler record.
	 */
	private void user(String id, String ip) {
		currentContext.setCurrentUserId(id);
		currentContext.setCurrentUserIp(ip);
	}

	private static List<String> names(List<DaoTestPo> list) {
		return list.stream().map(DaoTestPo::getName).collect(Collectors.toList());
	}

	/**
	 * The list must be a PageList; its total and page count are compared together with the names
	 * in a single assertion.
	 */
	private static void assertPage(List<DaoTestPo> list, List<String> names, int total, int pages) {
		PageResult result = ((PageList<DaoTestPo>) list).getPageResult();
		assertEquals(List.of(names, total, pages), List.of(names(list), result.getTotalCount(), result.getTotalPages()));
	}
}

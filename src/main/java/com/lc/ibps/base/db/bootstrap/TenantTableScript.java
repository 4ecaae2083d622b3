/*
 * Shared helpers for the database initializers: a distributed-lock wrapper that lets one node at a
 * time run a task, and the runner for the per-database tenant-table script. upgradeSchemas
 * combines both, resolving each schema's JdbcTemplate and database type from its data source alias
 * before calling run.
 */
package com.lc.ibps.base.db.bootstrap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 数据库初始化器共用：分布式锁下执行（只有取到锁的节点执行），以及租户表脚本 sql/tenant/&lt;dbType&gt;.sql 的执行。
 */
final class TenantTableScript {

	private static final Logger logger = LoggerFactory.getLogger(TenantTableScript.class);

	/** 程序查询的租户表，以它判断租户表是否已建 */
	static final String TABLE = "ibps_saas_tenant_schema";
	/** 取锁的等待时间，秒 */
	private static final long LOCK_WAIT_SECONDS = 5L;

	private TenantTableScript() {
	}

	/**
	 * 取到锁（最多等 LOCK_WAIT_SECONDS 秒）才执行，执行完释放；取不到说明别的节点在执行，跳过。
	 */
	static void runLocked(RedissonClient redissonClient, String lockName, Runnable task) {
		RLock lock = redissonClient.getLock(lockName);
		boolean locked = false;
		try {
			// Waits at most five seconds, so a node that loses the race logs and skips instead of
			// holding up startup.
			locked = lock.tryLock(LOCK_WAIT_SECONDS, TimeUnit.SECONDS);
			if (locked) {
				task.run();
			} else {
				logger.info("{} is running on another node, skipped.", lockName);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag. The task is not run, and locked stays false, so nothing
			// is unlocked.
			Thread.currentThread().interrupt();
		} finally {
			// Only the holder unlocks. An exception thrown by the task still reaches the caller,
			// but only after the lock has been released.
			if (locked) {
				lock.unlock();
			}
		}
	}

	/**
	 * 在锁下把本应用已建好的各租户 schema（[数据源别名, schema]）补上租户表；已有租户表的 schema 跳过。
	 */
	static void upgradeSchemas(AbstractDatabaseInitializable initializable, RedissonClient redissonClient) {
		runLocked(redissonClient, initializable.getType(), () -> {
			JdbcTemplateProvider provider = AppUtil.getBean(JdbcTemplateProvider.class);
			for (OperatorParamter schema : initializable.loadSchemas()) {
				String dsAlias = schema.getKey();
				// The key is the data source alias and the value is the target schema. The alias
				// picks both the connection and the script file, e.g. an oracle alias runs
				// sql/tenant/oracle.sql.
				run(provider.getJdbcTemplate(dsAlias), DbUtil.getDBtypeByAliases(dsAlias), schema.getValue());
			}
		});
	}

	/**
	 * 执行租户表脚本。schema 为空时在连接的当前 schema 执行；否则临时切到该 schema（MySQL 为 catalog），
	 * 租户表已存在则不执行，最后切回。
	 */
	static void run(JdbcTemplate jdbcTemplate, String dbType, String schema) {
		ClassPathResource script = new ClassPathResource("sql/tenant/" + dbType + ".sql");
		jdbcTemplate.execute((ConnectionCallback<Void>) connection -> {
			if (schema == null) {
				// No existence check here: callers that pass a null schema test for the table
				// themselves.
				ScriptUtils.executeSqlScript(connection, script);
				return null;
			}
			// MySQL exposes databases as JDBC catalogs, so it is switched with setCatalog; every
			// other type uses setSchema.
			boolean catalog = "mysql".equals(dbType);
			String current = catalog ? connection.getCatalog() : connection.getSchema();
			use(connection, catalog, schema);
			try {
				if (!exists(connection, catalog, schema)) {
					logger.info("Creating tenant tables in schema {}.", schema);
					ScriptUtils.executeSqlScript(connection, script);
				}
			} finally {
				// Switches back even when the script fails, so the connection is not left pointing
				// at a tenant schema.
				use(connection, catalog, current);
			}
			return null;
		});
	}

	private static void use(Connection connection, boolean catalog, String schema) throws SQLException {
		if (catalog) {
			connection.setCatalog(schema);
		} else {
			connection.setSchema(schema);
		}
	}

	private static boolean exists(Connection connection, boolean catalog, String schema) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		// Databases that fold unquoted names to upper case store the table as
		// IBPS_SAAS_TENANT_SCHEMA, so the lookup must use that spelling.
		String table = metaData.storesUpperCaseIdentifiers() ? TABLE.toUpperCase() : TABLE;
		// The schema name goes in the catalog slot for MySQL and in the schema slot otherwise. Any
		// returned row means the table exists.
		try (ResultSet tables = metaData.getTables(catalog ? schema : null, catalog ? null : schema, table, null)) {
			return tables.next();
		}
	}
}

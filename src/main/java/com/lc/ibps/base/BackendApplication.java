/*
 * Boots the Spring application and declares three beans: the routing DataSource, a single-server
 * Redisson client and the unique-value validator. Because of @Primary, any unqualified DataSource
 * injection gets the routing data source, whose default pool is built from spring.datasource.*
 * through the data source definition service.
 */
package com.lc.ibps.base;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyInnerVariableValidator;

/**
 * 启动类：数据源、Redis 客户端与系统唯一值校验器，其余由 com.lc.ibps.base 下的配置组装。
 */
@SpringBootApplication
public class BackendApplication {

	public static void main(String[] args) {
		SpringApplication.run(BackendApplication.class, args);
	}

	/** 程序唯一的数据源：按当前别名路由，默认数据源取 spring.datasource.* */
	@Bean
	@Primary
	public DynamicDataSource dataSource(DataSourceProperties properties, IDataSourceDefService dataSourceDef) {
		return new DynamicDataSource(properties, dataSourceDef);
	}

	/**
	 * The shutdown method stops Redisson's threads and connections when beans are destroyed.
	 * InitializableRunner stops its executor earlier, on ContextClosedEvent, while this client is
	 * still usable.
	 */
	@Bean(destroyMethod = "shutdown")
	public RedissonClient redissonClient(@Value("${spring.redis.host:127.0.0.1}") String host, @Value("${spring.redis.port:6379}") int port) {
		Config config = new Config();
		config.useSingleServer().setAddress("redis://" + host + ":" + port);
		return Redisson.create(config);
	}

	/** 系统单例的唯一值校验器 */
	@Bean
	public MapUniquePropertyInnerVariableValidator uniqueHandlerValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		// The qualifier picks the manager bean named defaultConcurrentCollectionManager, so other
		// IConcurrentCollectionManager beans do not make injection ambiguous.
		return new MapUniquePropertyInnerVariableValidator(concurrentCollectionManager, jdbcTemplateProvider);
	}
}

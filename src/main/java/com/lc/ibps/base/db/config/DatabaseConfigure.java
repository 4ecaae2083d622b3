/*
 * Registers the database-layer Spring beans whenever "com.lc.db.mybatis.enabled" is true or unset.
 * A JdbcTemplate and a MyBatis-Plus session factory are built over the shared DataSource, and that
 * factory bean then feeds both the SqlSessionTemplate and the mapper refresher. The dialect,
 * table-meta, index-operator and table-operator factory beans all read "db.dbType", defaulting to
 * "mysql". The index and dialect factory beans are unwrapped with getObject() inside the table
 * operator's setup, and @DependsOn forces named beans to exist before the startup initializers.
 * Most wiring failures are logged and then end the whole JVM with exit code -1.
 */
package com.lc.ibps.base.db.config;

import com.alibaba.druid.filter.stat.StatFilter;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.db.bootstrap.DatabaseInitializable;
import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;
import com.lc.ibps.base.db.bootstrap.DmDatabaseFixInitializable;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.listener.DataSourceInitListener;
import com.lc.ibps.base.db.mybatis.CommonDao;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.db.mybatis.spring.IbpsMybatisSqlSessionFactoryBean;
import com.lc.ibps.base.db.mybatis.spring.MybatisMapperRefresh;
import com.lc.ibps.base.db.mybatisplus.CustomMetaObjectHandler;
import com.lc.ibps.base.db.mybatisplus.MybatisPlusInnerInterceptor;
import com.lc.ibps.base.db.mybatisplus.MybatisPlusPaginationInnerInterceptor;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.impl.DefaultTenantContext;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ORM 配置
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DatabaseConfigure {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseConfigure.class);

    /**
     * Injected through the constructor and read when the dialect and operator beans look up
     * "db.dbType".
     */
    private Environment env;

    @Autowired
    public DatabaseConfigure(Environment env) {
        this.env = env;
    }

    /**
     * 数据源初始化监听器
     * @return
     */
    @Bean
    public DataSourceInitListener dataSourceInitListener(){
        return new DataSourceInitListener();
    }

    /**
     * jdbcTemplate
     * @param dataSource
     * @return
     */
    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * mybatis 的 sql 执行会话工厂
     * @param dataSource
     * @return
     */
    @Bean
    @DependsOn("appUtil")
    public IbpsMybatisSqlSessionFactoryBean sqlSessionFactory(DataSource dataSource, MetaObjectHandler customMetaObjectHandler) {
        // The bean returned here is a factory bean, so injection points asking for
        // SqlSessionFactory get the product of getObject(), while the session template and mapper
        // refresher below take the factory bean itself.
        IbpsMybatisSqlSessionFactoryBean factory = new IbpsMybatisSqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // The interceptor comes from a direct call to a private method, not from the container, so
        // it is attached only to this session factory.
        factory.setPlugins(new Interceptor[]{mybatisPlusInterceptor()});
        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setBanner(false);
        // The handler is the customMetaObjectHandler bean declared further down, which
        // MyBatis-Plus uses to fill entity fields on insert and update.
        globalConfig.setMetaObjectHandler(customMetaObjectHandler);
        factory.setGlobalConfig(globalConfig);

        Resource configLocation = null;
        try {
            factory.setMappingAllLocation(new Resource[]{new ClassPathResource("conf/ibps-mapping-all.xml")});
            // The tenant switch picks which MyBatis config XML is loaded: the saas file when
            // tenants are enabled, otherwise the base file.
            if (TenantUtil.isTenantEnabled()) {
                configLocation = new ClassPathResource("conf/ibps-saas-base-db-config.xml");
            } else {
                configLocation = new ClassPathResource("conf/ibps-base-db-config.xml");
            }
            factory.setConfigLocation(configLocation);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // System.exit stops the whole process rather than failing just this bean, so a bad
            // resource setup never leaves a half-started context.
            System.exit(-1);
        }
        return factory;
    }

    /**
     * mybatis 模板
     * @param sqlSessionFactory
     * @return
     */
    @Bean
    public SqlSessionTemplate sqlSessionTemplate(IbpsMybatisSqlSessionFactoryBean sqlSessionFactory) {
        try {
            // getObject() on the factory bean yields the built SqlSessionFactory that the template
            // wraps.
            return new SqlSessionTemplate(sqlSessionFactory.getObject());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(-1);
        }
        // System.exit does not return normally, so this line only satisfies the compiler.
        return null;
    }

    /**
     * 数据库调整
     * @param tableMeta
     * @param jdbcTemplate
     * @return
     */
    @Bean
    @DependsOn({"j2CacheUtil", "appUtil", "tableMeta", "uniqueHandlerValidator", "redissonClient"})
    public DatabaseInitializable databaseInitializable(ITableMeta tableMeta, JdbcTemplate jdbcTemplate,RedissonClient redissonClient) {
        // The @DependsOn list names beans by string, so the tableMeta bean below and the other
        // listed names must keep those exact bean names.
        return new DatabaseInitializable(env, tableMeta, jdbcTemplate, redissonClient);
    }

    /**
     * 数据库升级初始化
     * @return
     */
    @Bean
    @DependsOn({"j2CacheUtil", "dataSourceDef", "uniqueHandlerValidator","redissonClient"})
    public DatabaseUpgradeInitializable databaseUpgradeInitializable(RedissonClient redissonClient) {
        return new DatabaseUpgradeInitializable(redissonClient);
    }

    /**
     * 达梦数据库处理
     * @return
     */
    @Bean
    @DependsOn({"j2CacheUtil", "dataSourceDef", "uniqueHandlerValidator","redissonClient"})
    public DmDatabaseFixInitializable dmDatabaseFixInitializable(RedissonClient redissonClient) {
        return new DmDatabaseFixInitializable(redissonClient);
    }

    /**
     * A default DAO is created only when no other ICommonDao bean is registered; the operator
     * beans below receive whichever ICommonDao exists.
     */
    @Bean
    @ConditionalOnMissingBean(ICommonDao.class)
    public CommonDao<?> commonDao() {
        return new CommonDao<>();
    }

    @Bean
    public DialectFactoryBean dialect() {
        DialectFactoryBean factory = new DialectFactoryBean();
        // An unset "db.dbType" falls back to "mysql", the same default repeated in the three
        // operator beans, so all four agree when the property is absent.
        String dbType = env.getProperty("db.dbType", "mysql");
        factory.setDbType(dbType);
        return factory;
    }

    @Bean
    public TableMetaFactoryBean tableMeta(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DatabaseCommonConfig databaseCommonConfig) {
        TableMetaFactoryBean factory = new TableMetaFactoryBean();
        String dbType = env.getProperty("db.dbType", "mysql");
        factory.setDbType(dbType);
        factory.setCommonDao(commonDao);
        factory.setJdbcTemplate(jdbcTemplate);
        factory.setDatabaseCommonConfig(databaseCommonConfig);
        return factory;
    }

    @Bean
    public IndexOperatorFactoryBean indexOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect, DatabaseCommonConfig databaseCommonConfig) {
        IndexOperatorFactoryBean factory = new IndexOperatorFactoryBean();
        String dbType = env.getProperty("db.dbType", "mysql");
        factory.setDbType(dbType);
        factory.setCommonDao(commonDao);
        factory.setJdbcTemplate(jdbcTemplate);
        factory.setDatabaseCommonConfig(databaseCommonConfig);
        try {
            // The dialect factory bean is unwrapped here, so a failure to build the dialect ends
            // the process during index-operator creation.
            factory.setDialect(dialect.getObject());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(-1);
        }
        return factory;
    }

    @Bean
    public TableOperatorFactoryBean tableOperator(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao, DialectFactoryBean dialect, IndexOperatorFactoryBean indexOperator, DatabaseCommonConfig databaseCommonConfig) {
        TableOperatorFactoryBean factory = new TableOperatorFactoryBean();
        String dbType = env.getProperty("db.dbType", "mysql");
        factory.setDbType(dbType);
        factory.setCommonDao(commonDao);
        factory.setJdbcTemplate(jdbcTemplate);
        factory.setDatabaseCommonConfig(databaseCommonConfig);
        try {
            // Both the index operator and the dialect are unwrapped before the table operator is
            // returned; if either getObject() throws, the process exits.
            factory.setIndexOperator(indexOperator.getObject());
            factory.setDialect(dialect.getObject());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            System.exit(-1);
        }
        return factory;
    }

    @Bean
    public MybatisTemplateProvider mybatisTemplateProvider() {
        return new MybatisTemplateProvider();
    }

    @Bean
    public JdbcTemplateProvider jdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
        return new JdbcTemplateProvider(jdbcTemplate);
    }

    @Bean
    @Scope("prototype")
    public UniquePropertyValidator uniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager) {
        // Prototype scope gives every injection or lookup a fresh validator, each sharing the one
        // collection manager named defaultConcurrentCollectionManager.
        return new UniquePropertyValidator(concurrentCollectionManager);
    }

    @Bean
    @Scope("prototype")
    public MapUniquePropertyValidator mapUniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
        return new MapUniquePropertyValidator(concurrentCollectionManager, jdbcTemplateProvider);
    }

    @Bean
    public ITenantContext defaultTenantContext() {
        return new DefaultTenantContext();
    }

    @Configuration
    @ConditionalOnClass(StatFilter.class)
    public static class DruidStatFilterConfiguration {

        /**
         * 统计sql配置
         */
        @Bean("stat-filter")
        @ConditionalOnProperty(prefix = "com.lc.db.druid.stat-filter", name = "enabled", havingValue = "true", matchIfMissing = false)
        public StatFilter statfilter() {
            StatFilter statFilter = new StatFilter();
            // Statements taking longer than 10000 ms (10 seconds) are logged as slow, and merging
            // groups SQL that differs only in literal values into one statistic.
            statFilter.setSlowSqlMillis(10000);
            statFilter.setLogSlowSql(true);
            statFilter.setMergeSql(true);
            return statFilter;
        }
    }

    @Bean
    @DependsOn("appUtil")
    public MybatisMapperRefresh mybatisMapperRefresh(IbpsMybatisSqlSessionFactoryBean sqlSessionFactoryBean) throws Exception {
        String mapperLocationString = AppUtil.getProperty("db.refresh.mapper-locations", "classpath*:com/lc/ibps/**/mapping/*.xml");
        // The comma split does not trim entries, so "a, b" yields " b" with a leading space as the
        // second location.
        String[] mapperLocationArray = mapperLocationString.split(",");

        // Refreshing is off unless enabled; the delay defaults to 10 seconds and the sleep
        // interval between checks to 30 seconds.
        boolean enabled = AppUtil.getProperty("db.refresh.enabled", Boolean.class, false);
        int delaySeconds = AppUtil.getProperty("db.refresh.delay-seconds", Integer.class, 10);
        int sleepSeconds = AppUtil.getProperty("db.refresh.sleep-seconds", Integer.class, 30);

        SqlSessionFactory sqlSessionFactory = sqlSessionFactoryBean.getObject();
        // Unlike the other beans, a missing factory here throws and fails context startup instead
        // of calling System.exit.
        if (BeanUtils.isEmpty(sqlSessionFactory)) {
            throw new BaseException("SqlSessionFactory is null");
        }

        return new MybatisMapperRefresh(mapperLocationArray, sqlSessionFactory.getConfiguration(), delaySeconds, sleepSeconds, enabled);
    }

    @Bean
    public MetaObjectHandler customMetaObjectHandler(){
        return new CustomMetaObjectHandler();
    }

    /**
     * mybatisPlus拦截器configure.addInnerInterceptor
     * @return
     */
    private MybatisPlusInterceptor mybatisPlusInterceptor() {
        // The pagination inner interceptor is registered on a MybatisPlusInnerInterceptor
        // instance, which is then attached to the session factory above.
        MybatisPlusInterceptor interceptor = new MybatisPlusInnerInterceptor();
        interceptor.addInnerInterceptor(new MybatisPlusPaginationInnerInterceptor());
        return interceptor;
    }
}

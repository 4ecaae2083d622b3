/*
 * Finds the tenant schemas registered for this application by opening a temporary connection to
 * the platform database and querying ibps_saas_tenant_schema. loadPlatformDataSource reads the
 * entries from YAML settings when enabled, otherwise from a classpath XML file chosen by loadXml's
 * fallback chain. getDataSource then builds a data source from the entry flagged default.
 * loadSchemas and loadTenantIds each build their own data source, run one query filtered by
 * provider_id_ equal to the application name, close it, and return OperatorParamter pairs; with no
 * data source they return a builder result with nothing added.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.io.IoUtil;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;
import com.lc.ibps.base.framework.model.OperatorParamter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 *
 * <pre>
 * 描述：数据库初始化抽象类。
 * </pre>
 *
 */
public abstract class AbstractDatabaseInitializable extends AbstractInitializable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDatabaseInitializable.class);

    /**
     * Name templates: XML_PATH takes one token, XML_TYPE_PATH two, and XML_CP_TYPE_PATH three
     * (connection pool, db type, profile).
     */
    private static final String DEFAULT_XML_PATH = "conf/dataSource-platform.xml";
    private static final String XML_PATH = "conf/dataSource-platform-%s.xml";
    private static final String XML_TYPE_PATH = "conf/dataSource-platform-%s-%s.xml";
    private static final String XML_CP_TYPE_PATH = "conf/dataSource-%s-%s-%s.xml";

    /**
     * YAML wins when enabled; XML is used only when YAML is off and this flag is on; with both off
     * there is no data source and the loaders return empty results.
     */
    @Value("${com.lc.db.datasources.xml.enabled:true}")
    private boolean xmlEnabled;
    @Value("${com.lc.db.datasources.yml.enabled:false}")
    private boolean ymlEnabled;

    private DataSourcePlatformConfig dataSourcePlatformConfig;
    private DataSourcePlatformInfoConfig dataSourcePlatformInfoConfig;
    private DataSourceConfig dataSourceConfig;


    @Autowired
    public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
        this.dataSourceConfig = dataSourceConfig;
    }

    @Autowired
    public void setDataSourcePlatformConfig(DataSourcePlatformConfig dataSourcePlatformConfig) {
        this.dataSourcePlatformConfig = dataSourcePlatformConfig;
    }

    @Autowired
    public void setDataSourcePlatformInfoConfig(DataSourcePlatformInfoConfig dataSourcePlatformInfoConfig) {
        this.dataSourcePlatformInfoConfig = dataSourcePlatformInfoConfig;
    }

    /**
     * [数据源别名, schema].
     */
    protected OperatorParamter[] loadSchemas() {
        // Each call builds a new data source from configuration and closes it after its single
        // query.
        DataSource ds = this.loadPlatformDataSource();
        if (BeanUtils.isEmpty(ds)) {
            //没数据源
            return OperatorParamter.Builder.create().build();
        }

        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ");
        sqlBuilder.append("tenant_id_,schema_,ds_alias_ ");
        sqlBuilder.append("from ibps_saas_tenant_schema ");
        // Only rows with status CREATED and a non-empty schema for this application's provider id
        // are returned.
        sqlBuilder.append("where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = ?");
        List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString(), AppUtil.getApplicationName());
        // The rows are already in memory, so the data source can be closed here; closeIfPosible
        // closes it only if it is closeable.
        IoUtil.closeIfPosible(ds);

        if(BeanUtils.isNotEmpty(datas)) {
            OperatorParamter.Builder builder = OperatorParamter.Builder.create();
            for (Map<String, Object> data : datas) {
                String schema = Optional.ofNullable(data.get("schema_")).orElse("").toString();
                String dsAlias = Optional.ofNullable(data.get("ds_alias_")).orElse("").toString();
                // Only a blank schema drops a row; a blank alias is kept, and each pair is (alias,
                // schema).
                if (StringUtil.isNotBlank(schema)) {
                    builder.add(dsAlias, schema);
                }
            }
            return builder.build();
        }

        return OperatorParamter.Builder.create().build();
    }

    /**
     * [租户id, 租户id].
     */
    protected OperatorParamter[] loadTenantIds() {
        DataSource ds = this.loadPlatformDataSource();
        if (BeanUtils.isEmpty(ds)) {
            //没数据源
            return OperatorParamter.Builder.create().build();
        }

        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ");
        sqlBuilder.append(" tenant_id_ ");
        sqlBuilder.append(" from ibps_saas_tenant_schema ");
        sqlBuilder.append(" where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = ?");
        List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString(), AppUtil.getApplicationName());
        IoUtil.closeIfPosible(ds);

        if (BeanUtils.isNotEmpty(datas)) {
            OperatorParamter.Builder builder = OperatorParamter.Builder.create();
            for (Map<String, Object> data : datas) {
                String tenantId = Optional.ofNullable(data.get("tenant_id_")).orElse("").toString();
                if (StringUtil.isNotBlank(tenantId)) {
                    // The tenant id fills both values of the pair, matching the [租户id, 租户id]
                    // shape.
                    builder.add(tenantId, tenantId);
                }
            }
            return builder.build();
        }

        return OperatorParamter.Builder.create().build();
    }

    private DataSource loadPlatformDataSource() {
        if (ymlEnabled) {
            return loadPlatformYmlDataSource();
        }
        return xmlEnabled ? loadPlatformXmlDataSource() : null;
    }

    private DataSource loadPlatformYmlDataSource() {
        List<DataSourceVo> dataSourceVos = DataSourceYmlUtil.toVos(dataSourcePlatformConfig, dataSourcePlatformInfoConfig);
        return getDataSource(dataSourceVos);
    }

    private DataSource loadPlatformXmlDataSource() {
        // db type and profile default to mysql and dev when unset; cp is "hikari" only when Hikari
        // is enabled, otherwise the pool-specific file names are not tried.
        String dbType = AppUtil.getProperty("db.dbType", "mysql");
        String active = AppUtil.getProperty("spring.profiles.active", "dev");
        String cp = "";
        if(dataSourceConfig.isHikariEnabled()) {
            cp = "hikari";
        }
        String xml = loadXml(cp, dbType, active);
        if (StringUtil.isBlank(xml)) {
            return null;
        }
        List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, dataSourcePlatformConfig);
        return getDataSource(dataSourceVos);
    }

    /**
     * Example with cp hikari, dbType mysql and active dev, tried in order:
     * conf/dataSource-hikari-mysql-dev.xml, conf/dataSource-platform-hikari-mysql.xml,
     * conf/dataSource-platform-hikari-dev.xml, conf/dataSource-platform-mysql-dev.xml,
     * conf/dataSource-platform-hikari.xml, conf/dataSource-platform-mysql.xml,
     * conf/dataSource-platform-dev.xml, then conf/dataSource-platform.xml; the first non-blank
     * content wins.
     */
    public static String loadXml(String cp, String dbType, String active){
        String xml = null;
        // 按连接池、数据库类型、环境从具体到笼统依次查找classpath下的配置文件
        if (StringUtil.isNotBlank(cp)) {
            xml = loadXml0(String.format(XML_CP_TYPE_PATH, cp, dbType, active), false);
        }
        if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_TYPE_PATH, cp, dbType), false);
        }
        if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_TYPE_PATH, cp, active), false);
        }
        if (StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_TYPE_PATH, dbType, active), false);
        }

        if (StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_PATH, cp), false);
        }
        if (StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_PATH, dbType), false);
        }
        if (StringUtil.isBlank(xml)) {
            xml = loadXml0(String.format(XML_PATH, active), false);
        }

        // 最后拿个最笼统的文件
        if (StringUtil.isBlank(xml)) {
            // Only this last lookup may throw, so a missing default file raises a BaseException
            // instead of returning blank.
            xml = loadXml0(DEFAULT_XML_PATH, true);
        }

        return xml;
    }

    /**
     * A read failure yields null unless isThrow is set; content that is present but blank also
     * counts as not found for the callers' isBlank checks.
     */
    private static String loadXml0(String tpl, boolean isThrow) {
        String xml = null;
        try {
            xml = FileUtil.readByClassPath(tpl);
        } catch (Exception e) {
            if(isThrow) { // 最后的关头一定要读到了否则不继续
                throw new BaseException(StateEnum.ERROR_EXIST_DATASOURCE_XML.getCode(), String.format(StateEnum.ERROR_EXIST_DATASOURCE_XML.getText(), tpl), tpl);
            }
        }
        if (StringUtil.isNotBlank(xml) && logger.isInfoEnabled()) {
            logger.info("Loading datasource xml from {}.", tpl);
        }
        return xml;
    }


    /**
     * Each entry is copied, given a db-specific validation query for Druid or Hikari, and has its
     * password decrypted when db.encrypt is true. Only the entry flagged default is built into a
     * data source (the last one if several are flagged), and null is returned if none is flagged.
     */
    private DataSource getDataSource(List<DataSourceVo> dataSourceVos) {
        DataSourceVo resultDataSourceVo = null;
        for (DataSourceVo vo : dataSourceVos) {
            DataSourceVo dataSourceVo = new DataSourceVo();
            BeanUtils.copyProperties(dataSourceVo, vo);
            logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
            if(dataSourceConfig.isDruidEnabled()) {
                String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
                validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
                dataSourceVo.getVariables().put("validationQuery", validationQuery);
            } else if(dataSourceConfig.isHikariEnabled()) {
                String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("connectionTestQuery", "connectionTestQuery");
                validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
                dataSourceVo.getVariables().put("connectionTestQuery", validationQuery);
            }
            //获取默认用的数据源
            if (dataSourceVo.getIsDefault()) {
                // The reference is kept before the password step below, but it is the same object,
                // so the decrypted password still reaches createDataSource.
                resultDataSourceVo = dataSourceVo;
            }
            String password = dataSourceVo.getPassword();
            if (isEncrypt()) {
                password = EncryptUtil.decrypt(password);
            }
            dataSourceVo.setPassword(password);
        }

        if (BeanUtils.isNotEmpty(resultDataSourceVo)) {
            // The service is looked up from the application context at call time rather than
            // injected.
            IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
            return dataSourceDefService.createDataSource(resultDataSourceVo);
        }
        return null;
    }


    private boolean isEncrypt() {
        // Only "true", in any letter case, enables decryption; the default is false.
        String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
        return Boolean.valueOf(encrypt).booleanValue();
    }
}

/*
 * Base for table operators. It builds column DEFAULT and NULL clauses, creates and drops
 * single-column indexes through the injected index operator, and runs SQL. Statements sent through
 * queryForRowSet, execute and batchUpdate are first rewritten for the current tenant when tenancy
 * is enabled. They then run on the template for the tenant's data-source alias or, with no alias,
 * on the injected one. Batches are paged by a configured size, and within each page DDL runs
 * before the other statements; column batch add and update do nothing at this level.
 */
package com.lc.ibps.base.db.table.base;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * 表操作基类
 *
 */
public abstract class BaseTableOperator extends BaseDbType implements ITableOperator {
    private static Logger logger = LoggerFactory.getLogger(BaseTableOperator.class);
    protected ITableMeta tableMeta;
    protected IIndexOperator indexOperator;

    /**
     * 设置索引操作
     *
     * @param indexOperator
     */
    @Override
    public void setIndexOperator(IIndexOperator indexOperator) {
        this.indexOperator = indexOperator;
    }

    /**
     * 获取表元数据
     *
     * @return
     */
    @Override
    public ITableMeta getTableMeta() {
        // Fetches the ITableMeta bean from the application context on every call; the tableMeta
        // field is not read here.
        return AppUtil.getBean(ITableMeta.class);
    }

    /**
     * 批量新增列
     *
     * @param tableName
     * @param columns
     */
    @Override
    public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {
    }

    /**
     * 批量修改列
     *
     * @param tableName
     * @param columnNames
     * @param columns
     */
    @Override
    public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException {
    }

    /**
     * 设置默认值
     *
     * @param column
     * @param sqlBuilder
     */
    protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
        String columnName = column.getName();
        String defaultValue = column.getDefaultValue();
        if (logger.isDebugEnabled()) {
            logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName, column.getIsNull(), defaultValue, column.getFormat());
        }
        // Dispatch on column type, matched case-sensitively. A blank default goes to
        // handlerException, which may throw, and appends no DEFAULT. Number and int values are
        // emitted bare. Date, datetime and every other type are single-quoted with embedded quotes
        // doubled.
        if (StringUtil.isBlank(defaultValue)) {
            this.handlerException(column, sqlBuilder);
        } else if (("number".equals(column.getColumnType()) || "int".equals(column.getColumnType()))) {
            this.setNumberDefaultValue(sqlBuilder, defaultValue);
        } else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) { // 如果是时间字符串，那么需要加单引号
            this.setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
        } else {
            this.setOtherDefaultValue(sqlBuilder, defaultValue);
        }

        // Only Y in any case yields NULL; N, null or any other value yields NOT NULL. Example: a
        // varchar column with default it's and isNull N gives " DEFAULT 'it''s'  NOT NULL ", and a
        // number column with default 0 and isNull Y gives " DEFAULT 0 NULL ".
        if ("Y".equalsIgnoreCase(column.getIsNull())) {
            sqlBuilder.append(" NULL ");
        } else {
            sqlBuilder.append(" NOT NULL ");
        }
    }

    /*
     * 默认错误处理
      * @param column
      * @param sqlBuilder
     */
    protected void handlerException(Column column, StringBuilder sqlBuilder) {
        // 逻辑关系：
        // 1、如果是主键，那么直接返回
        // 2、如果是外键，那么也不需要校验
        // 3、如果不是主键&外键，不允许为空，抛出异常
        // 4、如果是blob、clob字段，不需要校验
        if ("N".equals(column.getIsPk())
            && "N".equals(column.getIsFk())
            && "N".equalsIgnoreCase(column.getIsNull())
            && !"blob".equals(column.getColumnType())
            && !"clob".equals(column.getColumnType())) {
            // Throws only when isPk and isFk are exactly N, isNull is N in any case, and the type
            // is neither blob nor clob. A null or lowercase pk/fk flag skips the check, and
            // nothing is appended to the builder either way.
            throw new BaseException(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getText());
        }
    }

    /*
     * 处理number的默认值，一般来说，number的默认值不需要单引号
      * @param sqlBuilder
      * @param defaultValue
     */
    protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        // The value goes in unquoted and unescaped, so it must already be a valid numeric literal
        // or expression.
        sqlBuilder.append(" DEFAULT ").append(defaultValue);
    }

    /*
     * 处理date的默认值，一般来说date的默认值需要单引号
      * @param sqlBuilder
      * @param defaultValue
     */
    protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
        sqlBuilder.append(" DEFAULT ");
        // With quotes the value is wrapped in single quotes with embedded quotes doubled; without
        // them it is appended raw.
        if (quotes) {
            sqlBuilder.append("'");
            sqlBuilder.append(quoteLiteral(defaultValue));
            sqlBuilder.append("'");
        } else {
            sqlBuilder.append(defaultValue);
        }
    }

    /**
     * 处理其他的默认值
     *
     * @param sqlBuilder
     * @param defaultValue
     */
    protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
        sqlBuilder.append(" DEFAULT ").append("'").append(quoteLiteral(defaultValue)).append("' ");
    }

    private static String quoteLiteral(String value) {
        // Doubles each single quote so the value stays one SQL string literal, e.g. it's becomes
        // it''s; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * 创建索引
     *
     * @param column
     */
    protected void createIndex(Column column) throws SQLException {
        Index idx = this.createIndexObject(column);
        // The index covers only this column and takes the name from createIndexName, the same name
        // dropIndex later uses.
        this.indexOperator.createIndex(idx);
    }

    /**
     * 创建索引对象
     *
     * @param column
     * @return
     */
    protected Index createIndexObject(Column column) {
        Index idx = new DefaultIndex();
        idx.setTableName(column.getTableName());
        idx.setIndexComment(StringUtil.build(column.getComment(), "_索引"));
        idx.setIndexName(createIndexName(column));
        List<String> colList = new ArrayList<>();
        colList.add(column.getName());
        idx.setColumnList(colList);
        return idx;
    }

    /**
     * 创建索引名
     *
     * @param column
     * @return
     */
    protected String createIndexName(Column column) {
        // Example: table t_order and column name give idx_t_order_name. createIndex and dropIndex
        // both rely on this pattern, so changing it no longer matches indexes created under the
        // old one.
        return StringUtil.build("idx_", column.getTableName(), "_", column.getName());
    }

    /*
     * 删除索引
      * @param column
     */
    protected void dropIndex(Column column) throws SQLException {
        this.indexOperator.dropIndex(column.getTableName(), this.createIndexName(column));
    }

    /**
     * 执行查询，返回类型
     *
     * @param sql
     * @param requiredType
     * @return
     */
    protected <T> T queryForObject(String sql, Class<T> requiredType) {
        // Runs on the injected template directly, with no tenant rewrite or tenant data-source
        // lookup, unlike queryForRowSet and execute.
        return jdbcTemplate.queryForObject(sql, requiredType);
    }

    /**
     * 执行查询，返回记录集
     *
     * @param sql
     * @return
     */
    protected SqlRowSet queryForRowSet(String sql) {
        // The current database type is passed to the tenant rewriters as the single dbType
        // parameter.
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        // The schema-name lookup runs with ignoreOne set, and the flag is cleared in finally even
        // if the lookup throws. A schema type of table rewrites through createTenantSql; otherwise
        // a non-blank schema name rewrites for that schema. With neither, the SQL is left as is.
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
            }
        }
        // The rewritten SQL runs on the template chosen from the current tenant's data-source
        // alias.
        return this.getTenantJdbcTemplate().queryForRowSet(sql);
    }

    /**
     * 执行操作
     *
     * @param sql
     */
    protected void execute(String sql) {
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        // Same tenant rewrite as queryForRowSet, done before the statement runs.
        if (TenantUtil.isTenantEnabled()) {
            String tenantId = TenantContext.getCurrentTenantId();
            String schemaName = null;
            try {
                TenantContext.ignoreOne(true);
                schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
            } finally {
                TenantContext.clearIgnoreOne();
            }
            String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
            if ("table".equalsIgnoreCase(schemaType)) {
                sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
            } else if (StringUtil.isNotBlank(schemaName)) {
                sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
            }
        }
        this.getTenantJdbcTemplate().execute(sql);
    }

    /**
     * With a tenant data source alias set, that source's template; otherwise the injected template.
     */
    private JdbcTemplate getTenantJdbcTemplate() {
        // The alias is resolved on every call from the current tenant id, so the template follows
        // whichever tenant is current at that moment.
        String dsAlias = TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        if (StringUtil.isBlank(dsAlias)) {
            return this.jdbcTemplate;
        }
        return AppUtil.getBean(JdbcTemplateProvider.class).getJdbcTemplate(dsAlias);
    }

    /**
     * 执行批量操作
     *
     * @param sqls
     */
    protected void batchUpdate(List<String> sqls) {
        // Copies the list into a new array, so the in-place rewrite in transferSchemaDdlSql never
        // alters the caller's list.
        this.batchUpdate(sqls.toArray(new String[0]));
    }

    /**
     * 执行批量操作
     *
     * @param sqls
     */
    protected void batchUpdate(String[] sqls) {
        // 默认1000
        int size = AppUtil.getProperty("business.table.batch.update.size", Integer.class, 1000);
        // Paging starts only when the count exceeds the size: with the default of 1000, 1000
        // statements run as one batch and 1001 are handed to PageUtils.getAllPageDatas.
        if (sqls.length > size) {
            List<String[]> allSqlPageDatas = PageUtils.getAllPageDatas(size, sqls);
            for (String[] sqlPageData : allSqlPageDatas) {
                // Each page is rewritten and gets its template afresh before running; a failure
                // stops later pages after earlier ones have already been sent.
                this.transferSchemaDdlSql(sqlPageData);
                this.batchExecute(this.getTenantJdbcTemplate(), sqlPageData);
            }
        } else {
            // With this overload the caller's own array is rewritten in place.
            this.transferSchemaDdlSql(sqls);
            this.batchExecute(this.getTenantJdbcTemplate(), sqls);
        }
    }

    /**
     * 批量执行
     *
     * @param jdbcTemplate
     * @param sqls
     */
    private void batchExecute(JdbcTemplate jdbcTemplate, String[] sqls) {
        List<String> dmlsql = Lists.newArrayList();
        List<String> ddlsql = Lists.newArrayList();
        for (String sql : sqls) {
            // Statements are classed by their trimmed, lower-cased start: create or alter counts
            // as DDL, and everything else, including drop, goes to the batch.
            String tmpsql = sql.trim().toLowerCase();
            if (tmpsql.startsWith("create") || tmpsql.startsWith("alter")) {
                ddlsql.add(sql);
            } else {
                dmlsql.add(sql);
            }
        }
        // All DDL runs first, one statement at a time, so input order is not kept: insert followed
        // by ALTER TABLE runs the ALTER first.
        for (String sql : ddlsql) {
            jdbcTemplate.execute(sql);
        }

        // The JDBC batch is skipped when the page holds nothing but DDL.
        if (dmlsql.size() > 0) {
            jdbcTemplate.batchUpdate(dmlsql.toArray(new String[0]));
        }
    }

    private void transferSchemaDdlSql(String[] sqls) {
        OperatorParamter[] paramters = new OperatorParamter[1];
        paramters[0] = new OperatorParamter("dbType", this.getDbType());
        int len = sqls.length;
        for (int i = 0; i < len; i++) {
            String sql = sqls[i];
            // Tenant settings are looked up again for each statement, using the same rewrite rules
            // as queryForRowSet.
            if (TenantUtil.isTenantEnabled()) {
                String tenantId = TenantContext.getCurrentTenantId();
                String schemaName = null;
                try {
                    TenantContext.ignoreOne(true);
                    schemaName = TenantSchemaUtil.getRealSchemaName(tenantId, TenantUtil.getProviderId());
                } finally {
                    TenantContext.clearIgnoreOne();
                }
                String schemaType = TenantSchemaUtil.getSchemaType(tenantId, TenantUtil.getProviderId());
                if ("table".equalsIgnoreCase(schemaType)) {
                    sql = TenantSchemaDmlUtil.createTenantSql(tenantId, sql, paramters);
                } else if (StringUtil.isNotBlank(schemaName)) {
                    sql = TenantSchemaDmlUtil.getSchemaDmlSqlByTenantName(schemaName, sql, paramters);
                }
            }
            // Writes the rewritten SQL back into the array, which is how batchUpdate gets the
            // result.
            sqls[i] = sql;
        }
    }
}

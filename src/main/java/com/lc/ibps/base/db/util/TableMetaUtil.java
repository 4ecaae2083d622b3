/*
 * Resolves a configured data source alias into JDBC access objects and prepares table metadata.
 * getJdbcTemplateByDsAlias wraps the alias's DataSource in a new JdbcTemplate.
 * getTableMetaByDsAlias also picks the database-specific table meta and dialect from the alias's
 * database type, and wires in the shared DatabaseCommonConfig bean. Failures in either method are
 * rethrown as DataSourceException with the alias in the message. createDefaultDataFormat gives
 * date columns of already loaded tables a fixed datetime format.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class TableMetaUtil {
    /**
     * A new JdbcTemplate is created on each call.
     */
    public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
        DataSource ds = null;
        try {
            ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
            //判断是否有效
            if (null == ds) {
                throw new DataSourceException("数据源为空");
            }
        } catch (DataSourceException e) {
            throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
        }
        return new JdbcTemplate(ds);
    }

    /**
     * Fills a fresh table meta with its JdbcTemplate, dialect, config and alias in that order
     * before returning it.
     */
    public static BaseTableMeta getTableMetaByDsAlias(String dsAlias) {
        BaseTableMeta meta = null;
        try {
            DataSource ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
            //判断是否有效
            if (null == ds) {
                throw new DataSourceException("数据源为空");
            }
            // The database type is looked up once here and again on the next line for the dialect.
            meta = DatabaseFactory.getTableMetaByDbType(DbUtil.getDBtypeByAliases(dsAlias));
            meta.setJdbcTemplate(new JdbcTemplate(ds));
            meta.setDialect(DatabaseFactory.getDialect(DbUtil.getDBtypeByAliases(dsAlias)));
            // DatabaseCommonConfig comes from the application context.
            meta.setDatabaseCommonConfig(AppUtil.getBean(DatabaseCommonConfig.class));
            // The schema is read from the alias's own data source, not the current one.
            meta.setCurrentAlias(dsAlias);
            return meta;
        } catch (DataSourceException e) {
            throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
        } catch (SQLException e) {
            throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
        } catch (Exception e) {
            // Every exception, checked or runtime, leaves as DataSourceException with the same
            // alias message and the original as its cause.
            throw new DataSourceException(dsAlias + " 此数据源无效，请检查配置", e);
        }
    }

    /**
     * 创建默认日期格式。
     */
    public static void createDefaultDataFormat(List<Table> list) {
        // A null or empty list returns without changes.
        if (BeanUtils.isEmpty(list)) {
            return;
        }
        for (Table table : list) {
            List<Column> columnList = table.getColumnList();
            for (Column column : columnList) {
                // Any format already set on a date column is replaced, and non-date columns are
                // left unchanged.
                if (column.isDateColumn()) {
                    column.setFormat("yyyy-MM-dd HH:mm:ss");
                }
            }
        }
    }
}

/*
 * Maps each database type to the validation query it needs, and derives the type from a JDBC URL
 * through MyBatis-Plus.
 */
package com.lc.ibps.base.datasource.constants;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;

/**
 * 数据库常量：数据库类型（mysql、postgres、oracle、dm、kingbase、mssql、db2、h2、oscar）与校验语句。
 */
public class DbConstant {

	/**
	 * 按数据库类型取连接校验语句；未知类型返回 current。
	 */
	public static String getValidationQuerySQL(String dbType, String current) {
		// A null type keeps current, which may itself be null.
		if (dbType == null) {
			return current;
		}
		// Matching is case-sensitive, so "MySQL" falls through to default and keeps current.
		switch (dbType) {
		case "mysql":
		case "postgres":
		case "kingbase":
		case "h2":
		case "mssql":
			return "SELECT 1";
		case "oracle":
		case "dm":
		case "oscar":
			return "SELECT 1 FROM DUAL";
		case "db2":
			return "SELECT 1 FROM SYSIBM.SYSDUMMY1";
		default:
			return current;
		}
	}

	/**
	 * 由 JDBC URL 得到数据库类型；未识别的返回 MyBatis-Plus 的类型名。
	 */
	public static String getDbTypeByUrl(String url) {
		DbType type = JdbcUtils.getDbType(url);
		switch (type) {
		case MYSQL:
		case MARIADB:
			return "mysql";
		case POSTGRE_SQL:
			return "postgres";
		case ORACLE:
		case ORACLE_12C:
			return "oracle";
		case DM:
			return "dm";
		case KINGBASE_ES:
			return "kingbase";
		case SQL_SERVER:
		case SQL_SERVER2005:
			return "mssql";
		case DB2:
			return "db2";
		case H2:
			return "h2";
		case OSCAR:
			return "oscar";
		default:
			// Other databases get MyBatis-Plus's own name from getDb, so the result can fall
			// outside the nine types handled above.
			return type.getDb();
		}
	}
}

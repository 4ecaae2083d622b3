/*
 * Maps a database type string to the matching vendor implementation of five roles: table operator,
 * table metadata reader, index operator, view operator and paging dialect. Each static method runs
 * the same equality chain over the same ten accepted strings: "oracle", "mysql", "mssql" or
 * "microsoft sql server", "db2", "h2", "dm", "postgres", "kingbase" and "oscar". Each call returns
 * a new instance, and any other value ends in an Exception carrying EXCEPTION_MSG. Matching uses
 * String.equals, so it is exact and case sensitive: "MySQL" or " mysql" is rejected. The factory
 * beans in this package call these methods from getObject and then inject their dependencies into
 * the result.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.Dialect;
import com.lc.ibps.base.db.mybatis.dialect.DB2Dialect;
import com.lc.ibps.base.db.mybatis.dialect.DMDialect;
import com.lc.ibps.base.db.mybatis.dialect.H2Dialect;
import com.lc.ibps.base.db.mybatis.dialect.KingbaseDialect;
import com.lc.ibps.base.db.mybatis.dialect.MySQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.OracleDialect;
import com.lc.ibps.base.db.mybatis.dialect.OscarDialect;
import com.lc.ibps.base.db.mybatis.dialect.PostgreSQLDialect;
import com.lc.ibps.base.db.mybatis.dialect.SQLServer2005Dialect;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.impl.db2.DB2IndexOperator;
import com.lc.ibps.base.db.table.impl.db2.DB2TableMeta;
import com.lc.ibps.base.db.table.impl.db2.DB2TableOperator;
import com.lc.ibps.base.db.table.impl.db2.DB2ViewOperator;
import com.lc.ibps.base.db.table.impl.dm.DmIndexOperator;
import com.lc.ibps.base.db.table.impl.dm.DmTableMeta;
import com.lc.ibps.base.db.table.impl.dm.DmTableOperator;
import com.lc.ibps.base.db.table.impl.dm.DmViewOperator;
import com.lc.ibps.base.db.table.impl.h2.H2IndexOperator;
import com.lc.ibps.base.db.table.impl.h2.H2TableMeta;
import com.lc.ibps.base.db.table.impl.h2.H2TableOperator;
import com.lc.ibps.base.db.table.impl.h2.H2ViewOperator;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseIndexOperator;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseTableMeta;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseTableOperator;
import com.lc.ibps.base.db.table.impl.kingbase.KingbaseViewOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLViewOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableMeta;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleViewOperator;
import com.lc.ibps.base.db.table.impl.oscar.OscarIndexOperator;
import com.lc.ibps.base.db.table.impl.oscar.OscarTableMeta;
import com.lc.ibps.base.db.table.impl.oscar.OscarTableOperator;
import com.lc.ibps.base.db.table.impl.oscar.OscarViewOperator;
import com.lc.ibps.base.db.table.impl.postgre.PostgreIndexOperator;
import com.lc.ibps.base.db.table.impl.postgre.PostgreTableMeta;
import com.lc.ibps.base.db.table.impl.postgre.PostgreTableOperator;
import com.lc.ibps.base.db.table.impl.postgre.PostgreViewOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerIndexOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTableMeta;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerTableOperator;
import com.lc.ibps.base.db.table.impl.sqlserver.SQLServerViewOperator;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.IViewOperator;

import org.springframework.context.annotation.Bean;

/**
 * All methods are static and keep no state between calls; each one builds its result from dbType
 * alone.
 */
public class DatabaseFactory {
	/**
	 * 异常信息提示
	 */
	public static String EXCEPTION_MSG = "没有设置合适的数据库类型";

	/**
	 * 获取Table工厂
	 */
	@Bean
	public static ITableOperator getTableOperator(String dbType) throws Exception {
		// This stays null only until a branch assigns it; every branch either assigns or throws,
		// so the method never returns null.
		ITableOperator tableOperator = null;
		
		// Putting the literal first makes a null dbType fail every test and reach the exception
		// instead of throwing NullPointerException.
		if ("oracle".equals(dbType)) {
			tableOperator = new OracleTableOperator();
		} else if ("mysql".equals(dbType)) {
			tableOperator = new MySQLTableOperator();
		} else if ("mssql".equals(dbType) || "microsoft sql server".equals(dbType)) {
			// Two spellings select SQL Server; every method in this class accepts both, so the
			// five roles stay consistent.
			tableOperator = new SQLServerTableOperator();
		} else if ("db2".equals(dbType)) {
			tableOperator = new DB2TableOperator();
		} else if ("h2".equals(dbType)) {
			tableOperator = new H2TableOperator();
		} else if ("dm".equals(dbType)) {
			tableOperator = new DmTableOperator();
		} else if ("postgres".equals(dbType)) {
			tableOperator = new PostgreTableOperator();
		}else if ("kingbase".equals(dbType)) {
			tableOperator = new KingbaseTableOperator();
		}else if ("oscar".equals(dbType)) {
			tableOperator = new OscarTableOperator();
		}else {
			// Unknown, differently cased, empty or null types all end here, e.g. "Oracle" throws
			// because only "oracle" matches.
			throw new Exception(EXCEPTION_MSG);
		}
		return tableOperator;
	}

	/**
	 * 获取TableMeta工厂
	 */
	@Bean
	public static BaseTableMeta getTableMetaByDbType(String dbType) throws Exception {
		// This is the same chain as getTableOperator. Adding a vendor means extending all five
		// methods, or that type works for one role and throws for another.
		BaseTableMeta meta = null;
		
		if ("oracle".equals(dbType)) {
			meta = new OracleTableMeta();
		} else if ("mysql".equals(dbType)) {
			meta = new MySQLTableMeta();
		} else if ("mssql".equals(dbType) || "microsoft sql server".equals(dbType)) {
			meta = new SQLServerTableMeta();
		} else if ("db2".equals(dbType)) {
			meta = new DB2TableMeta();
		} else if ("h2".equals(dbType)) {
			meta = new H2TableMeta();
		} else if ("dm".equals(dbType)) {
			meta = new DmTableMeta();
		} else if ("postgres".equals(dbType)) {
			meta = new PostgreTableMeta();
		}else if ("kingbase".equals(dbType)) {
			meta = new KingbaseTableMeta();
		}else if ("oscar".equals(dbType)) {
			meta = new OscarTableMeta();
		}else {
			// The same exception and message as the other methods, so callers cannot tell from the
			// message which role failed.
			throw new Exception(EXCEPTION_MSG);
		}
		return meta;
}

	/**
	 * 获取IndexManager工厂
	 */
	@Bean
	public static IIndexOperator getIndexOperator(String dbType) throws Exception {
		// The keys match the table operator chain, so a dbType accepted there is accepted here
		// too.
		IIndexOperator indexOperator = null;
		if ("oracle".equals(dbType)) {
			indexOperator = new OracleIndexOperator();
		} else if ("mysql".equals(dbType)) {
			indexOperator = new MySQLIndexOperator();
		} else if ("mssql".equals(dbType) || "microsoft sql server".equals(dbType)) {
			indexOperator = new SQLServerIndexOperator();
		} else if ("db2".equals(dbType)) {
			indexOperator = new DB2IndexOperator();
		} else if ("h2".equals(dbType)) {
			indexOperator = new H2IndexOperator();
		} else if ("dm".equals(dbType)) {
			indexOperator = new DmIndexOperator();
		} else if ("postgres".equals(dbType)) {
			indexOperator = new PostgreIndexOperator();
		}else if ("kingbase".equals(dbType)) {
			indexOperator = new KingbaseIndexOperator();
		}else if ("oscar".equals(dbType)) {
			indexOperator = new OscarIndexOperator();
		}else {
			throw new Exception(EXCEPTION_MSG);
		}
		return indexOperator;
	}

	/**
	 * 获取ViewOperator工厂
	 */
	@Bean
	public static IViewOperator getViewOperator(String dbType) throws Exception {
		// The view operator follows the same key list; for the two SQL Server spellings it returns
		// the same class.
		IViewOperator view = null;
		if ("oracle".equals(dbType)) {
			view = new OracleViewOperator();
		} else if ("mysql".equals(dbType)) {
			view = new MySQLViewOperator();
		} else if ("mssql".equals(dbType) || "microsoft sql server".equals(dbType)) {
			view = new SQLServerViewOperator();
		} else if ("db2".equals(dbType)) {
			view = new DB2ViewOperator();
		} else if ("h2".equals(dbType)) {
			view = new H2ViewOperator();
		} else if ("dm".equals(dbType)) {
			view = new DmViewOperator();
		} else if ("postgres".equals(dbType)) {
			view = new PostgreViewOperator();
		} else if ("kingbase".equals(dbType)) {
			view = new KingbaseViewOperator();
		} else if ("oscar".equals(dbType)) {
			view = new OscarViewOperator();
		}else {
			throw new Exception(EXCEPTION_MSG);
		}
		return view;
	}

	@Bean
	public static Dialect getDialect(String dbType) throws Exception {
		// Only this method checks for an empty value up front. The outcome matches the final else,
		// since neither null nor "" equals any key; it only exits earlier.
		if(StringUtil.isEmpty(dbType)) {
			throw new Exception(EXCEPTION_MSG);	
		}
		
		Dialect dialect = null;
		
		if ("oracle".equals(dbType)) {
			dialect = new OracleDialect();
        }  else if ("mysql".equals(dbType)) {
            dialect = new MySQLDialect();
        } else if ("mssql".equals(dbType) || "microsoft sql server".equals(dbType)) {
            // Both SQL Server spellings get the 2005 dialect class; no other SQL Server dialect is
            // chosen here.
            dialect = new SQLServer2005Dialect();
        }  else if ("db2".equals(dbType)) {
            dialect = new DB2Dialect();
        } else if ("h2".equals(dbType)) {
			dialect = new H2Dialect();
        } else if ("dm".equals(dbType)) {
			dialect = new DMDialect();
        } else if ("postgres".equals(dbType)) {
        	dialect = new PostgreSQLDialect();
        }else if ("kingbase".equals(dbType)) {
        	dialect = new KingbaseDialect();
        }else if ("oscar".equals(dbType)) {
        	dialect = new OscarDialect();
        }else {
			throw new Exception(EXCEPTION_MSG);
		}
		return dialect;
	}
}

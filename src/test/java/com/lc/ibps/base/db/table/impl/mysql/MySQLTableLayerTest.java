/*
 * Runs the shared server test suite against MariaDB as dbType mysql. It supplies a URL template,
 * the schema ibps_test, and a text block of expectations grouped under labels such as created,
 * altered and columnTypes. Default values in these expectations are read back from the database's
 * metadata.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.db.table.impl.ServerTableLayerTest;

/**
 * MariaDB（dbType mysql）上的表层各项工作；期望中默认值由元数据读出。
 */
class MySQLTableLayerTest extends ServerTableLayerTest {

	/**
	 * The constructor only passes settings to the base class, and any exception from it
	 * propagates.
	 */
	MySQLTableLayerTest() throws Exception {
		// A column line gives name, type, length/precision/scale, four flags, default and comment.
		// For example, "amt number 0/10/2 ... 1.50" is precision 10, scale 2, default 1.50. Here
		// int columns become BIGINT, and a not-null date without a default reads back
		// current_timestamp(3).
		super("mysql", "jdbc:mysql://%s:3306/ibps_test", "ibps_test", """
				comment: 订单
				created: id varchar 64/0/0 N Y N Y null id
					name_ varchar 50/0/0 N N N Y a'b 名称
					amt number 0/10/2 Y N N N 1.50 amt
					n int 0/19/0 Y N N N 7 n
					d date 0/0/0 Y N N N 2020-01-02 03:04:05.000 d
					memo clob 0/0/0 Y N N N null memo
					pid varchar 64/0/0 Y N N Y null 上级
				altered: id varchar 64/0/0 N N N N null id
					name_ varchar 80/0/0 N N N N null name_
					price number 0/12/2 N N N N 2.00 价格
					no int 0/19/0 N Y N Y null 编号
					d date 0/0/0 Y N N Y null d
					memo clob 0/0/0 Y N N N null memo
					pid varchar 64/0/0 Y N N Y null 上级
					code varchar 20/0/0 N N N Y x 编码
					qty number 0/8/2 N N N N 0.00 qty
					due date 0/0/0 Y N N N null 到期
				notNullWithoutDefault: bad date 0/0/0 N N N N current_timestamp(3) bad
				columns: id varchar 32/0/0 N Y N Y null id
					k int 0/10/0 N Y N Y null k
					a_id int 0/19/0 Y N Y Y null a_id
					a_k2 varchar 8/0/0 Y N Y N null a_k2
					n number 0/10/2 N N N Y 0.00 n
					t clob 0/0/0 Y N N N null t
					d date 0/0/0 Y N N N null d
				columnTypes: VARCHAR(32)
					BIGINT(10)
					BIGINT(19)
					VARCHAR(8)
					DECIMAL(12,2)
					LONGTEXT
					DATETIME(3)
				tablesByFilter: {m_a=m_a, m_b=乙, m_c=m_c}
				indexDdl: CREATE UNIQUE  INDEX i_ab ON i_t(b,a)
				index: i_ab i_t b,a BTREE unique=true pk=false null
				indexesByTable: PRIMARY i_t id BTREE unique=true pk=true null
					i_ab i_t b,a BTREE unique=true pk=false null
				viewColumns: id int 0/10/0 Y N N N null id
					amt number 0/10/2 Y N N N null amt
					d date 0/0/0 Y N N N null d
				unparsed: 'x' sounds like 'x'
				tenantColumns: id varchar 20/0/0 N Y N Y null id
					code varchar 20/0/0 N N N Y x code
					n number 0/8/2 Y N N N 1.00 n
				""");
	}
}

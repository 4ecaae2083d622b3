/*
 * Runs the shared server test suite against PostgreSQL as dbType postgres. It supplies a URL
 * template, the schema public, and labelled expectations. Metadata reads give null for every
 * default, and tables without a comment map to null.
 */
package com.lc.ibps.base.db.table.impl.postgre;

import com.lc.ibps.base.db.table.impl.ServerTableLayerTest;

/**
 * PostgreSQL（dbType postgres）上的表层各项工作；元数据不读默认值（null）。
 */
class PostgreTableLayerTest extends ServerTableLayerTest {

	/**
	 * The constructor only passes settings to the base class, and any exception from it
	 * propagates.
	 */
	PostgreTableLayerTest() throws Exception {
		// Here int columns become NUMERIC and date becomes TIMESTAMP. A not-null column without a
		// default is rejected, and index DDL is the database's own text, including USING btree.
		super("postgres", "jdbc:postgresql://%s:5432/ibps_test", "public", """
				comment: child's
				created: id varchar 64/0/0 N Y N Y null id
					name_ varchar 50/0/0 N N N Y null 名称
					amt number 0/10/2 Y N N N null amt
					n number 0/10/0 Y N N N null n
					d date 0/0/0 Y N N N null d
					memo clob 0/0/0 Y N N N null memo
					pid varchar 64/0/0 Y N N Y null 上级
				altered: id varchar 64/0/0 N N N N null id
					name_ varchar 80/0/0 N N N N null 名称
					price number 0/12/2 Y N N N null 价格
					no number 0/19/0 N Y N Y null 编号
					d date 0/0/0 Y N N Y null d
					memo clob 0/0/0 Y N N N null memo
					pid varchar 64/0/0 Y N N Y null 上级
					code varchar 20/0/0 N N N Y null 编码
					qty number 0/8/2 N N N N null qty
					due date 0/0/0 Y N N N null 到期
				notNullWithoutDefault: rejected
				columns: id varchar 32/0/0 N Y N Y null id
					k int 0/10/0 N Y N Y null k
					a_id int 0/19/0 Y N Y N null a_id
					a_k2 varchar 8/0/0 Y N Y N null a_k2
					n number 0/10/2 N N N Y null n
					t clob 0/0/0 Y N N N null t
					d date 0/0/0 Y N N N null d
				columnTypes: VARCHAR(32)
					NUMERIC(10)
					NUMERIC(19)
					VARCHAR(8)
					NUMERIC(12,2)
					TEXT
					TIMESTAMP
				tablesByFilter: {m_a=null, m_b=乙, m_c=null}
				indexDdl: CREATE  UNIQUE INDEX i_ab ON i_t(b,a)
				index: i_ab i_t b,a UNIQUE unique=true pk=false CREATE UNIQUE INDEX i_ab ON public.i_t USING btree (b, a)
				indexesByTable: i_ab i_t b,a UNIQUE unique=true pk=false CREATE UNIQUE INDEX i_ab ON public.i_t USING btree (b, a)
					i_t_pkey i_t id UNIQUE unique=true pk=true CREATE UNIQUE INDEX i_t_pkey ON public.i_t USING btree (id)
				viewColumns: id int 0/10/0 Y N N N null id
					amt number 0/10/2 Y N N N null amt
					d date 0/0/0 Y N N N null d
				unparsed: 'x' ^@ 'x'
				tenantColumns: id varchar 20/0/0 N Y N Y null id
					code varchar 20/0/0 N N N Y null code
					n number 0/8/2 Y N N N null n
				""");
	}
}

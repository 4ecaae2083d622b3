/*
 * Read DAO for DaoTestPo; it uses the same class-name namespace as the write DAO, so both DAOs
 * address the same mapped statements.
 */
package com.lc.ibps.base.db.ddd.dao;

import org.springframework.stereotype.Repository;

@Repository
public class DaoTestQueryDao extends MyBatisQueryDaoImpl<String, DaoTestPo> {

	private static final long serialVersionUID = 1L;

	@Override
	public String getNamespace() {
		return DaoTestPo.class.getName();
	}
}

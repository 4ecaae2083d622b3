package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

/**
 * 持久化对象。
 *
 * @param <PK> 主键类型
 */
public interface PO<PK extends Serializable> extends Serializable {

	/**
	 * PK is Serializable so the id can travel inside the serializable entity.
	 */
	PK getId();
}

/*
 * Base for write DAOs on PO entities. It declares create, update and delete and the uniqueness
 * validator accessors, and supplies a default string id generator.
 */
package com.lc.ibps.base.framework.persistence.dao;

import java.io.Serializable;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

/**
 * 数据操作基类。
 *
 * @param <PK> 主键类型
 * @param <T>  PO类型
 */
public abstract class AbstractDao<PK extends Serializable, T extends PO<PK>> {

	public abstract UniquePropertyValidator uniquePropertyValidator();

	public abstract UniquePropertyValidator getUniquePropertyValidator();

	public abstract void create(T entity);

	public abstract void update(T entity);

	public abstract void delete(PK id);

	@SuppressWarnings("unchecked")
	public abstract void deleteByIds(PK... ids);

	/**
	 * 主键生成器：雪花算法的字符串ID。
	 */
	protected IdGenerator<PK> idGenerator() {
		// A new generator is made per call; subclasses can override this to change id creation.
		return new IdGenerator<>();
	}

	protected static class IdGenerator<PK> {

		@SuppressWarnings("unchecked")
		public PK getId() {
			// Precondition: PK must be String, because the String from IdWorker is cast unchecked,
			// and any other PK type fails only where the id is later used.
			return (PK) IdWorker.getIdStr();
		}
	}
}

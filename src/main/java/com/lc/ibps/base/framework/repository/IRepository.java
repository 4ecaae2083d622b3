package com.lc.ibps.base.framework.repository;

import java.io.Serializable;
import java.util.List;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.persistence.entity.PO;

/**
 * 仓库：按条件查询与按ID加载，缓存加载器通过它重新加载缓存区域。
 *
 * @param <PK> 主键类型
 * @param <P>  PO类型
 */
public interface IRepository<PK extends Serializable, P extends PO<PK>> {

	/** 当前线程之后的缓存写入改为异步 */
	void setAsyncCache();

	/**
	 * Pairs with setAsyncCache. Call it when done so this thread goes back to synchronous cache
	 * writes.
	 */
	void removeAsyncCache();

	/**
	 * 按语句查询。
	 *
	 * @param sqlKey 语句
	 * @param cacheKey 缓存键
	 * @param queryFilter 条件（含分页）
	 * @param ignoreCache 是否绕过缓存
	 */
	List<P> queryByKey(String sqlKey, String cacheKey, QueryFilter queryFilter, boolean ignoreCache);

	/** 按ID加载完整记录（并放入缓存） */
	List<P> findByIds(List<PK> ids);
}

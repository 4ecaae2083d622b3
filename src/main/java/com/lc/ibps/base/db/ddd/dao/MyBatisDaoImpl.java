/*
 * Base MyBatis DAO that turns create, update and delete calls into statements named
 * "namespace.sqlKey", with the namespace supplied by each subclass through getNamespace. Create
 * and update paths first fill audit fields on AbstractPo entities (id, times, user, ip, tenant, db
 * type), then run the injected unique-property validator, and only then execute. Single calls go
 * through the shared Spring SqlSessionTemplate. Batch calls open their own BATCH session from the
 * factory, validate the whole list once, execute per entity, commit once, and close. The
 * validator's processAfterInvoke runs in a finally block after every validated call.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 操作MyBatis数据操作的抽象类。
 *
 * @param <PK> 主键
 * @param <T>  PO类型
 */
public abstract class MyBatisDaoImpl<PK extends Serializable, T extends PO<PK>> extends AbstractDao<PK, T> implements Serializable {
	private static final long serialVersionUID = -873563920756807144L;
	/**
	 * Shared by every subclass, so log lines from all DAOs report this class as their logger.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(MyBatisDaoImpl.class);

	/**
	 * Used for all non-batch statements; the factory below is used only to open BATCH sessions.
	 */
	protected SqlSessionTemplate sqlSessionTemplate;
	private SqlSessionFactory sqlSessionFactory;
	private CurrentContext currentContext;
	private UniquePropertyValidator uniquePropertyValidator;


	/**
	 * 获取当前操作对象的命名空间。
	 *
	 * @return 返回当前操作对象的命名空间
	 */
	public abstract String getNamespace();

	private SqlSessionFactory sqlSessionFactory() {
		return this.sqlSessionFactory;
	}

	protected SqlSessionTemplate sqlSessionTemplate() {
		return this.sqlSessionTemplate;
	}

	private CurrentContext currentContext() {
		return this.currentContext;
	}

	@Autowired
	public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
		this.sqlSessionTemplate = sqlSessionTemplate;
	}

	@Autowired
	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		this.sqlSessionFactory = sqlSessionFactory;
	}

	@Autowired
	public void setCurrentContext(CurrentContext currentContext) {
		this.currentContext = currentContext;
	}

	@Autowired
	public void setUniquePropertyValidator(UniquePropertyValidator uniquePropertyValidator) {
		this.uniquePropertyValidator = uniquePropertyValidator;
	}

	@Override
	public UniquePropertyValidator uniquePropertyValidator() {
		return this.uniquePropertyValidator;
	}

	@Override
	public UniquePropertyValidator getUniquePropertyValidator() {
		return uniquePropertyValidator();
	}

	/**
	 * 新建一个实体，无状态返回
	 *
	 * @param entity 实体对象。
	 */
	@Override
	public void create(T entity) {
		setCreateFix(entity);// 新建，设置固定字段
		// setCreateFix must run before createByKey so generated ids and audit fields are present
		// when the validator inspects the entity.
		createByKey("create", entity);
	}

	/**
	 * Public so subclasses can run any insert statement in their namespace, e.g. key "create" with
	 * namespace "a.b.UserDao" runs "a.b.UserDao.create"; params here get no audit fields filled.
	 */
	public void createByKey(final String sqlKey, final Object params) {
		UniquePropertyValidator validator = uniquePropertyValidator();
		try {
			ValidationErrors errors = validator.validate(params);
			if (null != errors && errors.hasError()) {
				// The validation failure thrown here is caught below and rethrown wrapped in
				// BaseException, like any SQL error.
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			Map<String, String> outContextMap = new HashMap<String, String>();
			// Puts "data.create" into the logging MDC as the operation for this thread.
			outContextMap.put("operation", StringUtil.build(OP_DATA, OP_CREATE));
			LogUtil.setMDC(outContextMap);
			if (logger.isDebugEnabled()) {
				logger.debug("{}", JacksonUtil.toJsonString(params));
			}
			sqlSessionTemplate().insert(StringUtil.build(getNamespace(), ".", sqlKey), params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			// 后置处理
			validator.processAfterInvoke();
		}
	}

	/**
	 * Validates the whole list in one call, then inserts each entity through one BATCH session and
	 * commits once at the end; any exception skips the commit, and the session is closed without
	 * it.
	 */
	public void createMybatisBatch(List<T> entitys) {
		UniquePropertyValidator validator = uniquePropertyValidator();
		// BATCH模式，批量执行语句
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			ValidationErrors errors = validator.validate(entitys);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			// An empty list validates, loops zero times and commits an empty batch.
			int sz = entitys.size();
			for (int i = 0; i < sz; i++) {
				T t = entitys.get(i);
				setCreateFix(t);
				createByKey(sqlSession, "create", t);
			}
			sqlSession.commit();
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			// 后置处理
			validator.processAfterInvoke();
		}
	}

	/**
	 * Batch helper that skips validation, because the calling batch method has already validated
	 * the full list.
	 */
	private void createByKey(final SqlSession sqlSession, final String sqlKey, final Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_CREATE));
		LogUtil.setMDC(outContextMap);
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(params));
		}
		sqlSession.insert(StringUtil.build(getNamespace(), ".", sqlKey), params);
	}

	/**
	 * 设置新建时的相关字段值。
	 */
	@SuppressWarnings("unchecked")
	private void setCreateFix(T entity) {
		// Fills only fields that are still empty, so values the caller set are kept;
		// non-AbstractPo entities pass through unchanged.
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> data = (AbstractPo<PK>) entity;
			// A null id or a blank String id gets a generated one; a non-String id is replaced
			// only when null.
			if (data.getId() == null || (data.getId() instanceof String && StringUtil.isBlank(String.valueOf(data.getId())))) {
				data.setId(idGenerator().getId());
			}
			if (data.getCreateTime() == null) {
				data.setCreateTime(new Date());
			}
			if (data.getUpdateTime() == null) {
				data.setUpdateTime(new Date());
			}
			// User, ip and tenant are filled only when a CurrentContext was injected; the tenant
			// value comes from TenantContext even though the check is on currentContext.
			if (StringUtil.isBlank(data.getCreateBy()) && currentContext() != null) {
				data.setCreateBy(currentContext().getCurrentUserId());
			}
			if (StringUtil.isBlank(data.getUpdateBy()) && currentContext() != null) {
				data.setUpdateBy(currentContext().getCurrentUserId());
			}
			if (StringUtil.isBlank(data.getIp()) && currentContext() != null) {
				data.setIp(currentContext().getCurrentUserIp());
			}
			if (StringUtil.isBlank(data.getTenantId()) && currentContext() != null) {
				data.setTenantId(TenantContext.getCurrentTenantId());
			}
			// The db type is stored on the entity only when the active data source type is
			// "postgres"; other types leave it untouched.
			String dbtype = DbContextHolder.getDbType();
			if (dbtype.equals("postgres")) {
				data.setDbType(dbtype);
			}
		}
	}

	/**
	 * 更新一个实体
	 *
	 * @param entity 实体。
	 */
	@Override
	public void update(T entity) {
		// Audit fields are refreshed before validation, as in create.
		setUpdateFix(entity);
		updateByKey("update", entity);
	}

	public void updateByKey(final String sqlKey, final Object params) {
		UniquePropertyValidator validator = uniquePropertyValidator();
		try {
			// Switches the validator to its update setting before validating; the create paths
			// never set it.
			validator.setUpdate(true);
			ValidationErrors errors = validator.validate(params);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			Map<String, String> outContextMap = new HashMap<String, String>();
			// Puts "data.update" into the logging MDC for this thread.
			outContextMap.put("operation", StringUtil.build(OP_DATA, OP_UPDTE));
			LogUtil.setMDC(outContextMap);
			if (logger.isDebugEnabled()) {
				logger.debug("after:{}", JacksonUtil.toJsonString(params));
			}
			sqlSessionTemplate().update(StringUtil.build(getNamespace(), ".", sqlKey), params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			// 后置处理
			validator.processAfterInvoke();
		}
	}

	/**
	 * Same flow as createMybatisBatch but with update fixes and the "update" statement; validation
	 * covers the list as a whole before any row runs.
	 */
	public void updateMybatisBatch(List<T> entitys) {
		UniquePropertyValidator validator = uniquePropertyValidator();
		// BATCH模式，批量执行语句
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			validator.setUpdate(true);
			ValidationErrors errors = validator.validate(entitys);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			for (T t : entitys) {
				setUpdateFix(t);
				updateByKey(sqlSession, "update", t);
			}
			sqlSession.commit();
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			// 后置处理
			validator.processAfterInvoke();
		}
	}

	/**
	 * Like updateMybatisBatch but runs the caller's statement key, e.g. "updateStatus", for every
	 * entity in one committed batch.
	 */
	public void updateBatchByKey(final String sqlKey, List<T> entitys) {
		UniquePropertyValidator validator = uniquePropertyValidator();
		// BATCH模式，批量执行语句
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			validator.setUpdate(true);
			ValidationErrors errors = validator.validate(entitys);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			for (T t : entitys) {
				setUpdateFix(t);
				updateByKey(sqlSession, sqlKey, t);
			}
			sqlSession.commit();
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			// 后置处理
			validator.processAfterInvoke();
		}
	}

	/**
	 * Batch helper without validation; callers validate the whole list first.
	 */
	private void updateByKey(final SqlSession sqlSession, final String sqlKey, final Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_UPDTE));
		LogUtil.setMDC(outContextMap);
		if (logger.isDebugEnabled()) {
			logger.debug("after:{}", JacksonUtil.toJsonString(params));
		}
		sqlSession.update(StringUtil.build(getNamespace(), ".", sqlKey), params);
	}

	/**
	 * 设置更新时的固定字段。
	 */
	@SuppressWarnings("unchecked")
	private void setUpdateFix(T entity) {
		// Unlike setCreateFix this overwrites: updateTime is always now, and updateBy and ip are
		// replaced whenever a CurrentContext exists, while createTime and createBy are left alone.
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> data = (AbstractPo<PK>) entity;
			data.setUpdateTime(new Date());// 更新时间为系统当前时间
			if (currentContext() != null) {
				data.setUpdateBy(currentContext().getCurrentUserId());
				data.setIp(currentContext().getCurrentUserIp());
			}
			String dbtype = DbContextHolder.getDbType();
			if (dbtype.equals("postgres")) {
				data.setDbType(dbtype);
			}
		}
	}

	/**
	 * 根据实体Id删除一条记录
	 *
	 * @param id 实体Id。
	 */
	@Override
	public void delete(PK id) {
		// The same MDC value is set again by deleteByKey; deletes run no unique-property
		// validation.
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_DELETE));
		LogUtil.setMDC(outContextMap);
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(id));
		}
		// Deletes by id through the namespace's "remove" statement.
		deleteByKey("remove", id);
	}

	/**
	 * Runs any delete statement in the namespace with arbitrary params through the shared
	 * template.
	 */
	public void deleteByKey(final String sqlKey, final Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_DELETE));
		LogUtil.setMDC(outContextMap);
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(params));
		}
		sqlSessionTemplate().delete(StringUtil.build(getNamespace(), ".", sqlKey), params);
	}

	@Override
	public void deleteByIds(PK... ids) {
		// A null array is a no-op; otherwise each id is deleted by its own "remove" statement, one
		// call per id, with no batch session.
		if (ids == null) {
			return;
		}
		for (PK id : ids) {
			delete(id);
		}
	}

	/**
	 * OP_DATA is prefixed to an operation name to form MDC values such as "data.remove".
	 */
	protected final static String OP_DATA = "data.";
	protected final static String OP_DELETE = "remove";
	protected final static String OP_UPDTE = "update";
	protected final static String OP_CREATE = "create";
}

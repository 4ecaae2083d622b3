/*
 * Runs read-only MyBatis queries for one entity type through a shared SqlSessionTemplate,
 * addressing each mapped statement as the subclass's namespace plus "." plus a statement key. Most
 * methods that take parameters first add the current database type to them: a Map gets a "dbType"
 * entry and an AbstractPo gets setDbType, so mapped SQL can branch per database. The QueryFilter
 * methods also turn the filter's field logic, any default-where text and its sort list into
 * "whereSql" and "orderBySql" entries before the query runs. Paging is applied either as a plain
 * RowBounds or wrapped in a DefaultPage. The three collaborators are injected through setters and
 * must be set before any query method runs.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.util.DbQueryUtil;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;
import com.lc.ibps.base.framework.persistence.dao.AbstractQueryDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class MyBatisQueryDaoImpl<PK extends Serializable, P extends PO<PK>> extends AbstractQueryDao<PK, P> implements Serializable {

    private static final long serialVersionUID = 1374739272810205034L;

    protected static final Logger logger = LoggerFactory.getLogger(MyBatisQueryDaoImpl.class);

    /**
     * Every query goes through sqlSessionTemplate() rather than this field, so a subclass that
     * overrides the accessor redirects all statements.
     */
    protected SqlSessionTemplate sqlSessionTemplate;
    protected CurrentContext currentContext;

    /**
     * Passed to DbQueryUtil.special when a filter carries a default-where clause.
     */
    protected DatabaseCommonConfig databaseCommonConfig;

    /**
     * Statement keys appended to getNamespace(); the mapper XML for each namespace must define
     * whichever of these ids the called methods use.
     */
    protected static final String OP_GET = "get";
    protected static final String OP_GET_LAST = "getLast";
    protected static final String OP_COUNT_ALL = "countAll";
    protected static final String OP_FIND_BY_IDS = "findByIds";
    protected static final String OP_FIND = "find";
    protected static final String OP_FIND_IDS = "findIds";
    protected static final String OP_FIND_BATCH_IDS = "findBatchIds";
    protected static final String OP_QUERY = "query";
    protected static final String OP_QUERY_IDS = "queryIds";
    protected static final String OP_QUERY_BATCH_IDS = "queryBatchIds";

    protected SqlSessionTemplate sqlSessionTemplate() {
        return sqlSessionTemplate;
    }

    protected CurrentContext currentContext() {
        return currentContext;
    }

    @Autowired
    public void setDatabaseCommonConfig(DatabaseCommonConfig databaseCommonConfig) {
        this.databaseCommonConfig = databaseCommonConfig;
    }

    @Autowired
    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }

    @Autowired
    public void setCurrentContext(CurrentContext currentContext) {
        this.currentContext = currentContext;
    }

    /**
     * Reads the tenant from the static TenantContext, so the result depends on the calling context
     * and not on this instance.
     */
    protected String getTenantId() {
        return TenantContext.getCurrentTenantId();
    }

    /**
     * 如果namespace 不是实体的话 那么需要把这个方法覆盖掉
     * <pre>
     *  如：
     * 	 return OrgEntity.class.getName();
     * </pre>
     */
    public abstract String getNamespace();

    /**
     * The id is passed as the raw parameter; a plain key such as a String is neither a Map nor an
     * AbstractPo, so no dbType is added.
     */
    @Override
    public P get(PK id) {
        return getByKey(OP_GET, id);
    }

    @Override
    public P getLast() {
        // Runs with no parameter object, so the getLast statement gets no dbType.
        return getByKey(OP_GET_LAST);
    }

    @Override
    public P getByKey(String sqlKey) {
        // With namespace X and key "get" the statement id is "X.get"; selectOne expects at most
        // one row.
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", sqlKey));
    }

    @Override
    public P getByKey(String sqlKey, Object params) {
        // The caller's params object is changed in place before the select.
        addDbTypeParam(params);
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", sqlKey), params);
    }

    public Integer countAll() {
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", OP_COUNT_ALL));
    }

    /**
     * Reuses the countAll statement with parameters; whether they narrow the count depends on that
     * mapped SQL.
     */
    public Integer count(Object params) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", OP_COUNT_ALL), params);
    }


    public Integer countByKey(String sqlKey, Object params) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", sqlKey), params);
    }

    /**
     * Builds whereSql and orderBySql the same way as queryByQueryFilter but ignores the filter's
     * page, since a count needs no row bounds.
     */
    public Integer countByQueryFilter(String sqlKey, QueryFilter queryFilter) {
        // The filter's own map is mutated, so the added dbType, whereSql and orderBySql stay in it
        // after the call.
        Map<String, Object> params = queryFilter.getParams();
        addDbTypeParam(params);
        String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
        // A missing default-where key, or any value at all, is turned into text; absence gives the
        // empty string.
        String defaultWhere = params.containsKey(DbQueryUtil.DEFAULT_WHERE) ? params.get(DbQueryUtil.DEFAULT_WHERE).toString() : "";
        if (StringUtil.isNotBlank(defaultWhere)) {
            // Only the left element of the returned triple is used as the rewritten default-where
            // text.
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, defaultWhere, null, null);
            defaultWhere = triple.getLeft();
            // Joins both parts with " and ": field logic "a=1" and a default where rewritten to
            // "b=2" give "a=1 and b=2"; with no field logic the default where is used alone.
            dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? StringUtil.build(dynamicWhereSql, " and ", defaultWhere) : defaultWhere;
        }
        // whereSql is only set when some condition exists, so the mapped SQL can omit the WHERE
        // block when the key is absent.
        if (StringUtil.isNotEmpty(dynamicWhereSql)) {
            params.put("whereSql", dynamicWhereSql);
        }

        if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
            StringBuffer sb = new StringBuffer();
            for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
                // Each entry adds field, space, direction and a comma; for name with ASC and age
                // with DESC the buffer becomes "name ASC,age DESC,".
                sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
            }
            // Drops the trailing comma, leaving "name ASC,age DESC"; the list is non-empty here,
            // so the buffer always has one to remove.
            sb.deleteCharAt(sb.length() - 1);
            params.put("orderBySql", sb.toString());
        }
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", sqlKey), params);
    }

    /**
     * Returns the row untyped, for statements whose result is not the entity P.
     */
    public Object getOne(String sqlKey, Object params) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectOne(StringUtil.build(getNamespace(), ".", sqlKey), params);
    }

    /**
     * Uses the "query" statement, not "find", and passes no parameters, so no dbType is set.
     */
    public List<P> findAll() {
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_QUERY), null);
    }

    public List<P> find() {
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND), null);
    }

    /**
     * Uses the findIds statement; the entities returned carry whatever columns that statement
     * selects.
     */
    public List<P> findAllIds(Object params) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND_IDS), params);
    }

    public List<P> findAll(Object params) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND), params);
    }

    /**
     * The Page must be a DefaultPage instance, or the cast throws ClassCastException.
     */
    public List<P> findPaged(Page page) {
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND), null, (DefaultPage) page);
    }

    public List<P> findIdsPaged(Object params, Page page) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND_IDS), params, (DefaultPage) page);
    }

    public List<P> findPaged(Object params, Page page) {
        addDbTypeParam(params);
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND), params, (DefaultPage) page);
    }

    /**
     * An empty list returns a new empty list without touching the database; a null list throws
     * NullPointerException on size().
     */
    public List<P> findByIds(List<PK> ids) {
        if (ids.size() > 0) {
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", OP_FIND_BY_IDS), b().a("ids", ids).p());
        }
        return new ArrayList<P>();
    }

    public List<P> findByKey(String sqlKey) {
        // No parameter object, so no dbType is added.
        return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey));
    }

    public List<P> findByKey(String sqlKey, Object params) {
        return findByKey(sqlKey, params, null);
    }

    /**
     * With no page all rows return; otherwise the offset and limit come straight from the page, so
     * startIndex 20 with pageSize 10 skips 20 rows and returns at most 10.
     */
    public List<P> findByKey(String sqlKey, Object params, Page page) {
        addDbTypeParam(params);
        sqlKey = StringUtil.build(getNamespace(), ".", sqlKey);
        if (page == null) {
            return sqlSessionTemplate().selectList(sqlKey, params);
        }

        // Passes a plain RowBounds here, whereas query and the filter methods wrap the bounds in a
        // DefaultPage.
        return sqlSessionTemplate().selectList(sqlKey, params, new RowBounds(page.getStartIndex(), page.getPageSize()));
    }

    public List<?> findList(String sqlKey) {
        return findList(sqlKey, null);
    }

    public List<?> findList(String sqlKey, Object params) {
        return findList(sqlKey, params, null);
    }

    /**
     * Same flow as findByKey but with an untyped list, for statements mapped to a different result
     * type.
     */
    public List<?> findList(String sqlKey, Object params, Page page) {
        addDbTypeParam(params);
        sqlKey = StringUtil.build(getNamespace(), ".", sqlKey);
        if (page == null) {
            return sqlSessionTemplate().selectList(sqlKey, params);
        }

        return sqlSessionTemplate().selectList(sqlKey, params, new RowBounds(page.getStartIndex(), page.getPageSize()));
    }

    /**
     * Same where and sort building as queryByQueryFilter, returning an untyped list for statements
     * whose result is not P.
     */
    public List<?> findListByQueryFilter(String sqlKey, QueryFilter queryFilter) {
        Map<String, Object> params = queryFilter.getParams();
        addDbTypeParam(params);
        String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
        String defaultWhere = params.containsKey(DbQueryUtil.DEFAULT_WHERE) ? params.get(DbQueryUtil.DEFAULT_WHERE).toString() : "";
        if (StringUtil.isNotBlank(defaultWhere)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, defaultWhere, null, null);
            defaultWhere = triple.getLeft();
            dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? StringUtil.build(dynamicWhereSql, " and ", defaultWhere) : defaultWhere;
        }
        if (StringUtil.isNotEmpty(dynamicWhereSql)) {
            params.put("whereSql", dynamicWhereSql);
        }

        if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
            StringBuffer sb = new StringBuffer();
            for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
                sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            params.put("orderBySql", sb.toString());
        }

        if (queryFilter.getPage() == null) {
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params);
        } else {
            // The filter's page supplies only start index and page size; a new DefaultPage wraps
            // them for the select.
            DefaultPage p = new DefaultPage(new RowBounds(queryFilter.getPage().getStartIndex(), queryFilter.getPage().getPageSize()));
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params, p);
        }
    }

    public List<P> query(String sqlKey) {
        return query(sqlKey, null, null);
    }

    public List<P> query(String sqlKey, Object params) {
        return query(sqlKey, params, null);
    }

    /**
     * With page null the statement returns every row; otherwise the page's start index and size
     * are wrapped in a new DefaultPage.
     */
    public List<P> query(String sqlKey, Object params, Page page) {
        addDbTypeParam(params);
        if (page == null) {
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params);
        } else {
            DefaultPage p = new DefaultPage(new RowBounds(page.getStartIndex(), page.getPageSize()));
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params, p);
        }
    }

    /**
     * Runs the queryIds statement through the full filter flow, so where, sort and paging apply as
     * in queryByQueryFilter.
     */
    public List<P> queryIdsByQueryFilter(QueryFilter queryFilter) {
        return queryByQueryFilter(OP_QUERY_IDS, queryFilter);
    }

    public List<P> queryByQueryFilter(QueryFilter queryFilter) {
        return queryByQueryFilter(OP_QUERY, queryFilter);
    }

    /**
     * Order matters: dbType and whereSql must be in the map before the select, because the mapped
     * SQL reads them from the same params.
     */
    public List<P> queryByQueryFilter(String sqlKey, QueryFilter queryFilter) {
        Map<String, Object> params = queryFilter.getParams();
        addDbTypeParam(params);
        String dynamicWhereSql = queryFilter.getFieldLogic().getSql();
        String defaultWhere = params.containsKey(DbQueryUtil.DEFAULT_WHERE) ? params.get(DbQueryUtil.DEFAULT_WHERE).toString() : "";
        if (StringUtil.isNotBlank(defaultWhere)) {
            Triple<String, String, Object> triple = DbQueryUtil.special(databaseCommonConfig, defaultWhere, null, null);
            defaultWhere = triple.getLeft();
            dynamicWhereSql = StringUtil.isNotEmpty(dynamicWhereSql) ? StringUtil.build(dynamicWhereSql, " and ", defaultWhere) : defaultWhere;
        }
        if (StringUtil.isNotEmpty(dynamicWhereSql)) {
            params.put("whereSql", dynamicWhereSql);
        }

        if (BeanUtils.isNotEmpty(queryFilter.getFieldSortList())) {
            StringBuffer sb = new StringBuffer();
            for (FieldSort fieldSort : queryFilter.getFieldSortList()) {
                sb.append(fieldSort.getField()).append(" ").append(fieldSort.getDirection()).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            params.put("orderBySql", sb.toString());
        }

        // Without a page the whole filtered, sorted result returns in one list.
        if (queryFilter.getPage() == null) {
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params);
        } else {
            DefaultPage p = new DefaultPage(new RowBounds(queryFilter.getPage().getStartIndex(), queryFilter.getPage().getPageSize()));
            return sqlSessionTemplate().selectList(StringUtil.build(getNamespace(), ".", sqlKey), params, p);
        }
    }

    /**
     * Runs the same "query" statement as findAll, with no parameters.
     */
    public List<P> queryAll() {
        return query(OP_QUERY, null, null);
    }

    public List<P> query(Object params) {
        return query(OP_QUERY, params, null);
    }

    public List<P> query(Object params, Page page) {
        return query(OP_QUERY, params, page);
    }

    /**
     * Only Map and AbstractPo parameters get the database type; null and any other type pass
     * through unchanged.
     */
    private void addDbTypeParam(Object params) {
        if (params instanceof AbstractPo) {
            addDbTypeParamByPo((AbstractPo) params);
        } else if (params instanceof Map) {
            // Unchecked cast: the map is treated as having String keys so "dbType" can be put into
            // it.
            addDbTypeParamByMap((Map<String, Object>) params);
        }
    }

    private void addDbTypeParamByPo(AbstractPo po) {
        // Overwrites any dbType already set on the PO with the value from DbContextHolder.
        po.setDbType(DbContextHolder.getDbType());
    }

    private void addDbTypeParamByMap(Map<String, Object> params) {
        // Replaces an existing "dbType" entry, so callers cannot supply their own value through a
        // map.
        params.put("dbType", DbContextHolder.getDbType());
    }

}

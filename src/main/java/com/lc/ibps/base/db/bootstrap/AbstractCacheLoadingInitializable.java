/*
 * Refreshes a cache region by paging through repository rows, either on a schedule or on demand,
 * for the default tenant and then, when tenancy is on, for each passed tenant. initialize takes a
 * Redisson lock named after getType() and checks the enable switches. It then compares the start
 * time with a timestamp shared in Redis, so nodes sharing that key reload about once per period.
 * After stamping the time it calls the subclass hook loading(). The protected loading(repository,
 * ...) overloads run loadingInner on the current data source, then loadingForTenant for each
 * tenant; loadingForTenant swaps the tenant context and data source around the same paging pass.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.google.common.collect.Lists;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.CacheConfig;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.CaffeineUtil;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.utils.J2CacheUtil;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.saas.token.ITenantTokenService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.redisson.api.RAtomicLong;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 *
 * <pre>
 * 描述：缓存加载器抽象类。
 * </pre>
 *
 */
public abstract class AbstractCacheLoadingInitializable extends AbstractInitializable {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCacheLoadingInitializable.class);

    /**
     * Global switch for all cache loaders, read by isEnabled with a default of true, so loading
     * stays on unless a property sets it false.
     */
    protected static final String PROPERTY_ENABLED = "com.lc.ibps.initialzation.cache.enabled";
    /**
     * %s is filled with getRegion(), so the default region reads
     * com.lc.ibps.initialzation.default.cache.enabled; the delay and batch-size templates work the
     * same way.
     */
    protected static final String PROPERTY_TPL = "com.lc.ibps.initialzation.%s.cache.enabled";
    protected static final String PROPERTY_DELAY = "com.lc.ibps.initialzation.%s.cache.delay";
    protected static final String PROPERTY_BATCH_SIZE = "com.lc.ibps.initialzation.cache.batch.size";
    protected static final String PROPERTY_BATCH_SIZE_TPL = "com.lc.ibps.initialzation.%s.cache.batch.size";
    private static final String TIMESTAMP = "timestamp";

    /**
     * When true and a tenant token service is present, an access token is put into the current
     * context before each load, so the loading code sees that token; the finally block in
     * initialize clears it again.
     */
    @Value("${com.lc.ibps.initialzation.cache.authorization.enabled:false}")
    private boolean authorizationEnabled;

    private ITenantTokenService tenantTokenService;
    private CurrentContext currentContext;
    private RedissonClient redissonClient;

    /**
     * Optional dependency: without such a bean this stays null and token setup is skipped even
     * when authorization is enabled.
     */
    @Autowired(required = false)
    public void setTenantTokenService(ITenantTokenService tenantTokenService) {
        this.tenantTokenService = tenantTokenService;
    }

    @Autowired
    public void setCurrentContext(CurrentContext currentContext) {
        this.currentContext = currentContext;
    }

    @Autowired
    public void setRedissonClient(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * Region key used in the property names and for the CacheConfig lookup in parsePeriod;
     * subclasses override it to get their own settings.
     */
    protected String getRegion() {
        return "default";
    }

    public abstract String getRegionName();

    protected String getProperty() {
        return String.format(PROPERTY_TPL, getRegion());
    }

    /**
     * All three must hold: J2Cache caching active, the global switch and the per-region switch;
     * both switches default to true when unset.
     */
    public boolean isEnabled() {
        boolean isCaching = J2CacheUtil.isCaching();
        boolean enabled = AppUtil.getProperty(PROPERTY_ENABLED, Boolean.class, true);
        boolean cacheEnabled = AppUtil.getProperty(getProperty(), Boolean.class, true);
        return isCaching && enabled && cacheEnabled;
    }

    public String getScheme() {
        return "scheduled";
    }

    /**
     * Period in seconds, taken from the region's cache expire value; a missing config (parsePeriod
     * gives -1) or any negative expire falls back to 43200, i.e. 12 hours.
     */
    public long getPeriod() {
        long period = this.parsePeriod();
        long defaultPeriod = 12 * 60 * 60L;
        return period < 0 ? defaultPeriod : period;
    }

    @Override
    public long getDelay() {
        // Start delay per region, falling back to the inherited delay when the property is absent.
        return AppUtil.getProperty(String.format(PROPERTY_DELAY, getRegion()), Long.class, super.getDelay());
    }

    /**
     * Example: with the global default 100, a region value that is unset or 0 gives 100, while a
     * region value of 500 gives 500; non-positive region values are ignored.
     */
    protected int getBatchSize() {
        Integer defaultBatchSize = AppUtil.getProperty(PROPERTY_BATCH_SIZE, Integer.class, 100);
        Integer batchSize = AppUtil.getProperty(String.format(PROPERTY_BATCH_SIZE_TPL, getRegion()), Integer.class);

        return !Objects.isNull(batchSize) && batchSize > 0 ? batchSize : defaultBatchSize;
    }

    /**
     * Scheduled entry point; treats the call as automatic, so the period check applies.
     */
    public void initialize() {
        this.initialize(true);
    }

    /**
     * isAuto false forces a reload however recently any node stamped the shared timestamp.
     */
    public void initialize(boolean isAuto) {
        String logInfo = this.getType().replaceAll("CacheLoading", "");

        // The lock name is getType(), so loaders of the same type on all nodes using this Redisson
        // server contend for one lock.
        RLock rLock = redissonClient.getLock(this.getType());
        try {
            long expireTime = EnvUtil.getProperty("com.lc.ibps.initialzation.cache.lock.expire-time-seconds", Long.class, 5L);
            // Waits up to expireTime seconds (default 5) for the lock; not getting it, like a
            // disabled region, ends in the skip log rather than an error.
            boolean isLocked = rLock.tryLock(expireTime, TimeUnit.SECONDS);
            if (this.isEnabled() && isLocked) {
                // 加载缓存相关的业务表数据
                if (logger.isDebugEnabled()) {
                    logger.debug(">> Start of load {} cache.", logInfo);
                }

                // 加载缓存相关的业务表数据
                long begin = SystemClock.now();

                // Key getType() + ".timestamp" holds the start time of the last load and is shared
                // across nodes; an unset RAtomicLong reads as 0, so the first run sees a large gap
                // and loads.
                String tpName = StringUtil.build(this.getType(), ".", TIMESTAMP);
                RAtomicLong lastTimestamp = redissonClient.getAtomicLong(tpName);
                double diff = SystemClock.diff(begin, lastTimestamp.get());
                boolean succ = false;
                // Tolerance subtracted from the period, so a schedule that fires a few seconds
                // early is not skipped for a whole period.
                long wave = EnvUtil.getProperty("com.lc.ibps.initialzation.cache.wave.seconds", Long.class, 10L);

                DateTime last = DateTime.of(lastTimestamp.get());
                DateTime next = null;
                if (isAuto) {
                    // Example: with period 43200 and wave 10, a reload happens once the difference
                    // reaches 43190.
                    if (diff >= this.getPeriod() - wave) {
                        succ = true;
                        last = DateTime.of(begin);
                        next = DateTime.of(begin).offset(DateField.SECOND, (int)this.getPeriod());

                        // Stamped before loading(), so another node arriving during the load sees
                        // a fresh timestamp and skips; a load that then throws still counts until
                        // the next period.
                        lastTimestamp.set(begin);

                        if (authorizationEnabled && Objects.nonNull(tenantTokenService)) {
                            String accessToken = tenantTokenService.getAccessToken();
                            currentContext.setCurrentAccessToken(accessToken);
                        }
                        loading();
                    } else {
                        // Skipped run: last keeps the stored time and next is projected from it,
                        // only for the log line.
                        next = DateTime.of(lastTimestamp.get()).offset(DateField.SECOND, (int)this.getPeriod());
                    }
                } else {
                    succ = true;
                    last = DateTime.of(begin);
                    next = DateTime.of(begin).offset(DateField.SECOND, (int)this.getPeriod());

                    // A manual reload stamps the shared timestamp too, so it also resets the
                    // automatic schedule for every node.
                    lastTimestamp.set(begin);

                    if (authorizationEnabled && Objects.nonNull(tenantTokenService)) {
                        String accessToken = tenantTokenService.getAccessToken();
                        currentContext.setCurrentAccessToken(accessToken);
                    }
                    loading();
                }
                long end = SystemClock.now();

                if (logger.isInfoEnabled()) {
                    logger.info("<< End of {} load {} cache for cost={}s, next by {}(after {}'s), last is {}.",
                            succ ? "success" : "failure", logInfo, SystemClock.diff(begin, end), next.toString("yyyy-MM-dd HH:mm:ss"),
                            this.getPeriod(), last.toString("yyyy-MM-dd HH:mm:ss"));
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("<< End of skip load {} cache.", logInfo);
                }
            }
        } catch (Exception e) {
            // Failures, including an interrupted lock wait, are logged and not rethrown.
            logger.error("<< Failed to load {} cache", logInfo, e);
        } finally {
            // 仅释放本线程持有的锁
            if (rLock.isHeldByCurrentThread()) {
                rLock.unlock();
            }
            // Runs on every path, clearing the access token set above along with the rest of the
            // context.
            currentContext.cleanAll();
        }
    }

    /**
     * Subclass hook that does the actual reload, called while the lock is held and after the
     * timestamp has been stamped.
     */
    protected abstract void loading();

    protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo) {
        loading(repository, subLogInfo, null, null);
    }

    protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo, Function<PK, Void> extraLoading) {
        loading(repository, subLogInfo, extraLoading, null);
    }

    /**
     * extraLoading receives each row's id and extraLoading2 the whole row; either may be null and
     * is then skipped. Tenants come from findAllPassed for this application's name.
     */
    protected <PK extends Serializable> void loading(IRepository repository, String subLogInfo, Function<PK, Void> extraLoading, Function<Object, Void> extraLoading2) {
        // 一、先整默认租户
        loadingInner(repository, subLogInfo, extraLoading, extraLoading2);
        // 二、再整自定义租户
        if(TenantUtil.isTenantEnabled()) {
            List<Map> tenantIds = TenantQueryUtil.findAllPassed(AppUtil.getApplicationName());
            if(BeanUtils.isNotEmpty(tenantIds)) {
                for (Map tenant : tenantIds) {
                    loadingForTenant(tenant,  repository, subLogInfo, extraLoading, extraLoading2);
                }
            }
        }
    }

    /**
     * Queries "queryIds" for page 1 to learn the page total, then pages 2..totalPages with the
     * same filter; each page's ids go to findByIds and the callbacks run on every returned row.
     * Example: 250 rows with batch size 100 give 3 pages of 100, 100 and 50 ids.
     */
    private <PK extends Serializable> void loadingInner(IRepository repository, String subLogInfo, Function<PK, Void> extraLoading, Function<Object, Void> extraLoading2) {
        String logInfo = this.getType().replaceAll("CacheLoading", "");

        long begin = SystemClock.now();
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        int batchSize = this.getBatchSize();
        DefaultPage page = new DefaultPage(1, batchSize);
        queryFilter.setPage(page);

        List<PO<PK>> list = null;
        try {
            // Async-cache mode stays on for the whole pass and is cleared in finally even when a
            // query throws.
            repository.setAsyncCache();
            list = repository.queryByKey("queryIds", "queryIds", queryFilter, true);

            int size = 0;
            int totalPages = 0;
            if (BeanUtils.isNotEmpty(list)) {
                size += list.size();

                // Only the first page's result supplies the page total, so the returned list must
                // be a PageList; the total is not re-read on later pages.
                totalPages = ((PageList<PO<PK>>) list).getPageResult().getTotalPages();
                List<PK> ids = Lists.newArrayList();
                for (PO<PK> po : list) {
                    ids.add(po.getId());
                }
                if (BeanUtils.isNotEmpty(ids)) {
                    List<PO<PK>> pageDatas = repository.findByIds(ids);
                    for (PO<PK> po : pageDatas) {
                        if (BeanUtils.isNotEmpty(extraLoading)) {
                            extraLoading.apply(po.getId());
                        }
                        if (BeanUtils.isNotEmpty(extraLoading2)) {
                            extraLoading2.apply(po);
                        }
                    }
                }
            }


            if (totalPages > 1) {
                for (int pg = 2; pg <= totalPages; pg++) {
                    // Reuses the filter's page object, so only the page number changes between
                    // queries.
                    page.setPage(pg);
                    list = repository.queryByKey("queryIds", "queryIds", queryFilter, true);
                    if (BeanUtils.isNotEmpty(list)) {
                        // size counts id rows returned by the id query, not rows returned by
                        // findByIds, and feeds only the debug log.
                        size += list.size();
                        List<PK> ids = Lists.newArrayList();
                        for (PO<PK> po : list) {
                            ids.add(po.getId());
                        }
                        if (BeanUtils.isNotEmpty(ids)) {
                            List<PO<PK>> pageDatas = repository.findByIds(ids);
                            for (PO<PK> po : pageDatas) {
                                if (BeanUtils.isNotEmpty(extraLoading)) {
                                    extraLoading.apply(po.getId());
                                }
                                if (BeanUtils.isNotEmpty(extraLoading2)) {
                                    extraLoading2.apply(po);
                                }
                            }
                        }
                    }
                }
            }

            long end = SystemClock.now();
            if (logger.isDebugEnabled()) {
                logger.debug("<<<<<<<<<<<<<<<<<<<<<< End of load {}${} cache size={}, cost={}s.", logInfo, subLogInfo, size,
                        SystemClock.diff(begin, end));
            }
        } finally {
            repository.removeAsyncCache();
        }
    }

    private <PK extends Serializable> void loadingForTenant(Map tenant, IRepository repository, String subLogInfo, Function<PK, Void> extraLoading, Function<Object, Void> extraLoading2) {
        // A tenant map without an id gives the empty string here.
        String id = Optional.ofNullable(tenant.get("id")).orElse("").toString();
        try{
            // Forces the tenant into TenantContext; the data source is switched only when the
            // tenant has a non-blank alias, otherwise the current one stays.
            TenantContext.forceTenantObject(TenantQueryUtil.get(id));
            String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(id, TenantUtil.getProviderId());
            if (StringUtil.isNotBlank(dsAlias)) {
                DbContextHolder.setDataSource(dsAlias, DbUtil.getCurDBtype());
            }

            loadingInner(repository, subLogInfo, extraLoading, extraLoading2);

        }catch (Exception ignore){
            // A failure for one tenant is logged at warn with only its message and swallowed, so
            // the remaining tenants still load.
            logger.warn("loading cache by tenant '{}' error: {}", id, ignore.getMessage());
        }finally {
            // 恢复dsAlias
            DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            // 清理上下文的租户对象
            TenantContext.clearForceTenantObject();
        }
    }

    private long parsePeriod() {
        // The region's Caffeine config supplies the expire value; -1 tells getPeriod that there is
        // no config.
        CacheConfig cfg = CaffeineUtil.load(this.getRegion());
        return Objects.isNull(cfg) ? -1 : cfg.getExpire();
    }
}

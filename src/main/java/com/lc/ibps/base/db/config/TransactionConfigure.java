/*
 * Sets up declarative transactions, active only when
 * "com.lc.db.datasources.dynamic.transaction.enabled" is explicitly "false". A
 * DataSourceTransactionManager over the DynamicDataSource backs both a TransactionTemplate and a
 * name-based TransactionInterceptor. The interceptor picks read-only SUPPORTS or REQUIRED
 * behaviour by method-name pattern, and an AspectJ advisor applies it to public methods in listed
 * packages. The ruleRequired, ruleReadOnly and pointcut lists are bound from the
 * "com.lc.db.datasources" prefix through the setters at the end. Each list that is null or empty
 * falls back to its built-in default.
 */
package com.lc.ibps.base.db.config;

import com.google.common.collect.Maps;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.transaction.support.TransactionTemplate;

@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = "com.lc.db.datasources")
@ConditionalOnProperty(prefix = "com.lc.db.datasources.dynamic.transaction", name = "enabled", havingValue = "false", matchIfMissing = false)
public class TransactionConfigure {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionConfigure.class);

    public TransactionConfigure() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} init...", this.getClass().getSimpleName());
        }
    }

    /**
     * 事务配置
     * @param transactionManager
     * @return
     */
    @Bean
    public TransactionTemplate transactionTemplate(DataSourceTransactionManager transactionManager) {
        // Gives code a programmatic way to run transactions on the same manager the interceptor
        // uses.
        return new TransactionTemplate(transactionManager);
    }

    /**
     * 事务处理器
     * @param dataSource
     * @return
     */
    @Bean
    public DataSourceTransactionManager transactionManager(DynamicDataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * 事务拦截器
     * @param transactionManager 事务管理器
     */
    @Bean
    public TransactionInterceptor defaultTxAdvice(TransactionManager transactionManager) {
        // When several patterns match a method name, this source takes the longest one, so
        // "getUser" matches both "*" and "get*" and gets the read-only rule from "get*".
        NameMatchTransactionAttributeSource txAttributeSource = new NameMatchTransactionAttributeSource();// 命名方式的事务属性源
        RuleBasedTransactionAttribute requiredAttr = new RuleBasedTransactionAttribute();
        requiredAttr.setPropagationBehavior(Propagation.REQUIRED.value());
        // Any Exception, checked ones included, rolls back; without this rule only runtime
        // exceptions and errors would.
        requiredAttr.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Exception.class)));
        RuleBasedTransactionAttribute supportsAttr = new RuleBasedTransactionAttribute();
        supportsAttr.setPropagationBehavior(Propagation.SUPPORTS.value());// 优先使用当前事务
        // SUPPORTS joins a surrounding transaction if there is one and otherwise runs without one;
        // read-only is a hint to the manager and driver.
        supportsAttr.setReadOnly(true);
        Map<String, TransactionAttribute> txMethod = Maps.newHashMap();// 事务中的方法
        // Required rules are written first, so if a pattern appears in both lists the later put of
        // the read-only rule replaces it.
        putRequired(requiredAttr, txMethod);
        putReadOnly(supportsAttr, txMethod);
        txAttributeSource.setNameMap(txMethod);

        // 事务拦截器
        return new TransactionInterceptor(transactionManager, txAttributeSource);
    }

    /** 默认到只读事务规则 **/
    private static final String[] DEF_READONLY = new String[]{"is*", "get*", "find*", "query*", "select*", "read*", "check*", "exist*"};
    /**
     * When bound and non-empty, this list replaces DEF_READONLY entirely rather than adding to it.
     */
    private List<String> ruleReadOnly;

    private void putReadOnly(RuleBasedTransactionAttribute supportsAttr, Map<String, TransactionAttribute> txMethod) {
        String[] rules = DEF_READONLY;
        // A null or empty configured list keeps the default read-only patterns.
        if (Objects.nonNull(ruleReadOnly) && ruleReadOnly.size() > 0) {
            rules = ruleReadOnly.toArray(new String[0]);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("TX Aspect ReadOnly is '{}' .", Arrays.toString(rules));
        }
        for (String rule : rules) {
            txMethod.put(rule, supportsAttr);
        }
    }

    private static final String[] DEF_REQUIRED = new String[]{"*"};
    /**
     * When bound and non-empty, this list replaces the catch-all "*" default; method names
     * matching neither list then get no transaction attribute from this source.
     */
    private List<String> ruleRequired;

    private void putRequired(RuleBasedTransactionAttribute requiredAttr, Map<String, TransactionAttribute> txMethod) {
        String[] rules = DEF_REQUIRED;
        if (Objects.nonNull(ruleRequired) && ruleRequired.size() > 0) {
            rules = ruleRequired.toArray(new String[0]);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("TX Aspect Required is '{}' .", Arrays.toString(rules));
        }
        for (String rule : rules) {
            txMethod.put(rule, requiredAttr);
        }
    }
    
    /**
     * The defaults match public methods of any class in these packages and their subpackages.
     */
    private static final String[] DEF_EXPRESSION = new String[] {
            "execution(public * com.lc.ibps..domain..*(..))",
            "execution(public * com.lc.ibps..service..*(..))",
            "execution(public * com.lc.ibps.common.system.strategy.impl..*(..))",
            "execution(public * com.lc.ibps.base.db.table.impl..*(..))",
            "execution(public * com.lc.ibps.bpmn.job..*(..))",
            "execution(public * com.lc.ibps.bpmn.core.engine..*(..))",
            "execution(public * com.lc.ibps.bpmn.listener..*(..))",
            "execution(public * com.lc.ibps.platform.script.script..*(..))",
            "execution(public * com.lc.ibps.saas.process.callback..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.operator.impl..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.process.impl..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.process.callback.impl..*(..))"
    };

    /** 方面需要切入的 表达式 **/
    private List<String> pointcut;

    @Bean
    public Advisor defaultTxAdviceAdvisor(TransactionInterceptor defaultTxAdvice) {
        // 切面 + 通知
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // All expressions are OR-joined into one pointcut, so a method is advised if any one of
        // them matches.
        String pointcuts = this.createPointcut();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("TX Aspect JExpression Pointcut is '{}' .", pointcuts);
        }
        pointcut.setExpression(pointcuts);
        // The advisor sends every matching method through the interceptor, which then chooses
        // REQUIRED or read-only SUPPORTS by the method's name.
        return new DefaultPointcutAdvisor(pointcut, defaultTxAdvice);
    }

    /**
     * 创建切点表达式
     * @return
     */
    private String createPointcut() {
        // With the two expressions "A" and "B" the joiner yields "A || B"; a single expression is
        // returned unchanged.
        StringJoiner includesJoiner = new StringJoiner(" || ");
        String[] pointcuts =  DEF_EXPRESSION;
        // A non-empty configured list replaces all the default expressions instead of extending
        // them.
        if (Objects.nonNull(pointcut) && pointcut.size() > 0) {
            pointcuts =  pointcut.toArray(new String[0]);
        }
        for (String expression : pointcuts) {
            includesJoiner.add(expression);
        }
        return includesJoiner.toString();
    }

    /**
     * Called by Spring's property binding; the bean methods read the bound lists only when they
     * run.
     */
    public void setPointcut(List<String> pointcut) {
        this.pointcut = pointcut;
    }

    public void setRuleReadOnly(List<String> ruleReadOnly) {
        this.ruleReadOnly = ruleReadOnly;
    }

    public void setRuleRequired(List<String> ruleRequired) {
        this.ruleRequired = ruleRequired;
    }
}

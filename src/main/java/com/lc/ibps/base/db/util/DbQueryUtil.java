/*
 * Helpers for building database query conditions: they turn an operation code and request
 * parameter name into a parameter key, pick the comparison operator and convert the raw value
 * through a per-type rule table, and sanitize field, key and value according to
 * DatabaseCommonConfig. The operator and value lookups read the two rule maps from
 * DbQueryRuleUtil. Each method is stateless apart from the class logger. special applies three
 * independent config switches in a fixed order and returns the results as a Triple in (field,
 * param, value) order.
 */
package com.lc.ibps.base.db.util;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.functions.DefaultQueryValueFunction;
import com.lc.ibps.base.db.functions.QueryValueFunction;
import com.lc.ibps.base.framework.config.DatabaseCommonConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbQueryUtil {

    private static final Logger logger = LoggerFactory.getLogger(DbQueryUtil.class);

    public static final String DEFAULT_WHERE = "defaultWhere";

    /**
     * Builds the parameter key for a condition. For example "t.age" with a begin-group code
     * becomes "begin_age" and with an end-group code becomes "end_age". Any other code goes on to
     * getMultipleValueField.
     */
    public static String getField(String type, String paramName) {
        String field = paramName;
        // Only the text after the first dot is kept, so "a.b.c" becomes "b.c".
        if (field.indexOf(".") > -1) {
            field = field.substring(field.indexOf(".") + 1);
        }
        // The LL-style and LLS-style code groups both map to the "begin_" prefix, and the LG and
        // LGT groups both map to "end_". The prefix depends only on group membership.
        if (QueryOperation.LLS.operation().equals(type) ||
                QueryOperation.NLS.operation().equals(type) ||
                QueryOperation.DBLS.operation().equals(type) ||
                QueryOperation.BDLS.operation().equals(type) ||
                QueryOperation.FTLS.operation().equals(type) ||
                QueryOperation.SNLS.operation().equals(type) ||
                QueryOperation.DLS.operation().equals(type)) {
            return StringUtil.build("begin_", field);
        } else
        if (QueryOperation.LGT.operation().equals(type) ||
                QueryOperation.NGT.operation().equals(type) ||
                QueryOperation.DBGT.operation().equals(type) ||
                QueryOperation.BDGT.operation().equals(type) ||
                QueryOperation.FTGT.operation().equals(type) ||
                QueryOperation.SNGT.operation().equals(type) ||
                QueryOperation.DGT.operation().equals(type)) {
            return StringUtil.build("end_", field);
        } else
        if (QueryOperation.LL.operation().equals(type) ||
                QueryOperation.NL.operation().equals(type) ||
                QueryOperation.DBL.operation().equals(type) ||
                QueryOperation.BDL.operation().equals(type) ||
                QueryOperation.FTL.operation().equals(type) ||
                QueryOperation.SNL.operation().equals(type) ||
                QueryOperation.DL.operation().equals(type)) {
            return StringUtil.build("begin_", field);
        } else
        if (QueryOperation.LG.operation().equals(type) ||
                QueryOperation.NG.operation().equals(type) ||
                QueryOperation.DBG.operation().equals(type) ||
                QueryOperation.BDG.operation().equals(type) ||
                QueryOperation.FTG.operation().equals(type) ||
                QueryOperation.SNG.operation().equals(type) ||
                QueryOperation.DG.operation().equals(type)) {
            return StringUtil.build("end_", field);
        }

        // The field passed on here has already lost its dot prefix.
        return getMultipleValueField(type, field);
    }

    /**
     * For the listed multi-value codes, a random five-digit suffix is appended, so "name" might
     * become "name_48213". Any other code returns the field unchanged.
     */
    public static String getMultipleValueField(String type, String field) {
        if (QueryOperation.SMV.operation().equals(type) ||
                QueryOperation.SLMV.operation().equals(type) ||
                QueryOperation.SLLMV.operation().equals(type) ||
                QueryOperation.SLRMV.operation().equals(type) ||
                QueryOperation.LMV.operation().equals(type) ||
                QueryOperation.NMV.operation().equals(type) ||
                QueryOperation.DBMV.operation().equals(type) ||
                QueryOperation.BDMV.operation().equals(type) ||
                QueryOperation.FTMV.operation().equals(type) ||
                QueryOperation.SNMV.operation().equals(type) ||
                QueryOperation.DMV.operation().equals(type)) {
            // hutool's randomInt(min, max) excludes max, so the suffix lies in 10000 to 99998. Two
            // calls with the same field give different keys.
            return StringUtil.build(field, "_", RandomUtil.randomInt(10000, 99999));
        }
        return field;
    }

    /**
     * Codes that have no rule in the operation map fall back to QueryOP.EQUAL.
     */
    public static QueryOP getCompare(String type) {
        return DbQueryRuleUtil.getQueryOperationRules().getOrDefault(type, QueryOP.EQUAL);
    }


    public static Object getObjValue(String type, String paramValue) {
        return getObjValue(type, paramValue, null);
    }

    /**
     * If the type has no value rule, a new DefaultQueryValueFunction is created on each call and
     * used instead.
     */
    public static Object getObjValue(String type, String paramValue, String datefmt) {
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).execute(paramValue, datefmt);
    }


    /**
     * Uses the same rule lookup as getObjValue but calls executeOfRealValue instead of execute.
     */
    public static Object getRealObjValue(String type, String paramValue, String datefmt) {
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).executeOfRealValue(paramValue, datefmt);
    }

    /**
     * Packs datefmt and isSame into a map under the keys "datefmt" and "isSame", then calls the
     * map-taking execute overload. Both entries are put even when null.
     */
    public static Object getObjValue(String type, String paramValue, String datefmt, Boolean isSame) {
        Map<String, Object> param = new HashMap<>();
        param.put("datefmt", datefmt);
        param.put("isSame", isSame);
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).execute(paramValue, param);
    }
    public static Object getRealObjValue(String type, String paramValue, String datefmt,Boolean isSame) {
        Map<String, Object> param = new HashMap<>();
        param.put("datefmt", datefmt);
        param.put("isSame", isSame);
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).executeOfRealValue(paramValue, param);
    }

    /**
     * 表达式特殊处理
     */
    public static Triple<String, String, Object> special(DatabaseCommonConfig databaseCommonConfig, String field, String param, Object value) {
        // The field and key checks run only when this switch is on, and the value check further
        // down has its own switch.
        boolean specialEnable = databaseCommonConfig.isSpecialEnable();
        if (specialEnable) {
            String special = databaseCommonConfig.getExpressionSpecial();
            boolean specialException = databaseCommonConfig.isExpressionSpecialException();
            // The configured string is used as a regular expression, and any match inside the
            // field counts as a hit.
            boolean has = ReUtil.contains(special, field);
            if (has && specialException) {
                throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("查询条件字段自动过滤特殊字符==========>.");
                logger.debug("<========原字段{}.", field);
            }
            // Every match of the pattern is deleted from the field. For example, if the pattern
            // matched ";", then "name;" would become "name".
            field = ReUtil.delAll(special, field);
            if (logger.isDebugEnabled()) {
                logger.debug("<========新字段{}.", field);
            }
            // A null key is passed through unchanged; only the field is required here.
            if (Objects.nonNull(param)) {
                has = ReUtil.contains(special, param);
                if (has && specialException) {
                    throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("查询条件Key自动过滤特殊字符==========>.");
                    logger.debug("<========原Key{}.", param);
                }
                param = ReUtil.delAll(special, param);
                if (logger.isDebugEnabled()) {
                    logger.debug("<========新Key{}.", param);
                }
            }
        }

        // The value check reuses the same expression pattern and exception flag as the field
        // check, but it is switched on separately.
        boolean specialValueEnable = databaseCommonConfig.isSpecialValueEnable();
        if (specialValueEnable) {
            String special = databaseCommonConfig.getExpressionSpecial();
            boolean specialException = databaseCommonConfig.isExpressionSpecialException();
            //如果是字符串
            if (Objects.nonNull(value) && value instanceof String) {
                // Only String values are checked and filtered. Numbers, dates and other objects
                // pass through this block and the escape block as they are.
                boolean has = ReUtil.contains(special, value.toString());
                if (has && specialException) {
                    throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("查询条件自动过滤特殊字符==========>.");
                    logger.debug("<========原参数{}.", value.toString());
                }
                // The filtered value replaces the original, so the escape step below works on the
                // filtered text.
                value = ReUtil.delAll(special, value.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("<========新参数{}.", value);
                }
            }
        }
        // This step runs after filtering, whether or not filtering is enabled.
        boolean escapeEnable = databaseCommonConfig.isEscapeEnable();
        if (escapeEnable) {
            if (Objects.nonNull(value) && value instanceof String) {
                if (logger.isDebugEnabled()) {
                    logger.debug("查询条件自动转义特殊字符=========>.");
                    logger.debug("<==========原参数{}.", value);
                }
                // hutool's escape puts a backslash before each regex metacharacter in the value.
                value = ReUtil.escape(value.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("<==========新参数{}.", value);
                }
            }
        }
        // The field may be filtered, the key may be filtered or null, and the value may be
        // filtered and escaped.
        return Triple.of(field, param, value);
    }
}

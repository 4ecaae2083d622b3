/*
 * Runs a MyBatis plugin Invocation as a Callable and turns selected driver errors from the
 * intercepted method into this program's exceptions. An Oracle-style syntax error with code 1741,
 * or a DM driver error with SQL state 22000, becomes Oracle1741Exception. Code 942 becomes a
 * BaseException carrying the table-or-view-not-exist state. Every other failure propagates
 * unchanged.
 */
package com.lc.ibps.base.db.mybatis.support;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.exception.Oracle1741Exception;

import dm.jdbc.driver.DMException;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLSyntaxErrorException;
import java.util.concurrent.Callable;

import org.apache.ibatis.plugin.Invocation;

/**
 * <pre>
 * 描述：任务处理
 * </pre>
 */
public class DataCallable<T> implements Callable<T> {

    private final Invocation invocation;

    public DataCallable(Invocation invocation) {
        this.invocation = invocation;
    }

    /**
     * 1. 处理1741异常
     * 2. 处理942 表不存在
     *
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public T call() throws Exception {
        try {
            return (T) invocation.proceed();
        } catch (InvocationTargetException e) {
            // The reflective call wraps the intercepted method's exception, so the driver error is
            // read from the target, not from e itself.
            Throwable thr = e.getTargetException();
            if (thr instanceof SQLSyntaxErrorException) {
                SQLSyntaxErrorException se = (SQLSyntaxErrorException) thr;
                int errorCode = se.getErrorCode();

                if (1741 == errorCode) {
                    throw new Oracle1741Exception();
                }
                if (942 == errorCode) {
                    throw new BaseException(StateEnum.ERROR_SQL_TABLE_VIEW_NOT_EXIST.getCode(), StateEnum.ERROR_SQL_TABLE_VIEW_NOT_EXIST.getText());
                }
            } else if (thr instanceof DMException) {
                DMException se = (DMException) thr;
                String errorCode = se.getSQLState();
                if ("22000".equals(errorCode)) {
                    throw new Oracle1741Exception();
                }
            }
            // A cause that matches no rule, including a syntax error with another code, rethrows
            // the original wrapper, not the unwrapped cause.
            throw e;
        }
    }
}

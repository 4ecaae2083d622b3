/*
 * Feeds DataCallable an Invocation of StatementHandler.update on a Mockito mock that either
 * returns 1 or throws a given SQLException, and checks how errors are translated. ORA-01741 and DM
 * error -2207 become Oracle1741Exception, and ORA-00942 becomes a BaseException with the
 * table-or-view-missing state. Other vendor codes come back as the reflective
 * InvocationTargetException, still holding the original exception.
 */
package com.lc.ibps.base.db.mybatis.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.SQLSyntaxErrorException;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Invocation;
import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.exception.Oracle1741Exception;

import dm.jdbc.driver.DMException;

class DataCallableTest {

	/**
	 * A null e means a normal return of 1; the invocation passes a null Statement so that it
	 * matches the stubbed update(null).
	 */
	private static Object call(SQLException e) throws Exception {
		StatementHandler handler = mock(StatementHandler.class);
		when(handler.update(null)).then(i -> {
			if (e == null) {
				return 1;
			}
			throw e;
		});
		// Calling the handler reflectively wraps the thrown SQLException in
		// InvocationTargetException, which is how unmapped errors surface.
		Invocation invocation = new Invocation(handler, StatementHandler.class.getMethod("update", Statement.class), new Object[] { null });
		return new DataCallable<Object>(invocation).call();
	}

	@Test
	void mapsDatabaseErrors() throws Exception {
		assertEquals(1, call(null));
		assertThrows(Oracle1741Exception.class, () -> call(new SQLSyntaxErrorException("ORA-01741", "42000", 1741)));
		BaseException missing = assertThrows(BaseException.class, () -> call(new SQLSyntaxErrorException("ORA-00942", "42000", 942)));
		assertEquals(StateEnum.ERROR_SQL_TABLE_VIEW_NOT_EXIST.getCode(), missing.getState());
		assertThrows(Oracle1741Exception.class, () -> call(new DMException("zero-length", "22000", -2207, null)));

		SQLSyntaxErrorException other = new SQLSyntaxErrorException("other", "42000", 904);
		InvocationTargetException passed = assertThrows(InvocationTargetException.class, () -> call(other));
		// assertSame confirms that the original exception object is passed through rather than
		// rewrapped.
		assertSame(other, passed.getTargetException());
		assertThrows(InvocationTargetException.class, () -> call(new DMException("other", "42000", -2106, null)));
	}
}

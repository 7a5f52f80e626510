/*
 * Checks that the error helpers raise PhoenixException with an error code, an SQL state and a
 * message prefixed "[AutoREST] error <code>: ", and that a driver SQLException or an IOException
 * is carried into one.
 */
package com.ellefen.autorestphoenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellefen.autorestphoenix.sql.PhoenixSqlException;

import java.io.IOException;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class ErrorsTest {

    @Test
    void checksGiveErrorWithCodeAndState() {
        Checks.check(true);
        PhoenixException e = assertThrows(PhoenixException.class, () -> Checks.require(false, "bad"));
        assertEquals(201, e.getErrorCode());
        assertEquals("HY000", e.getSQLState());
        assertEquals("[AutoREST] error 201: bad", e.getMessage());
        // A null message leaves just the prefix, with nothing after the colon.
        e = assertThrows(PhoenixException.class, () -> Checks.checkState(false, null));
        assertEquals("[AutoREST] error 201: ", e.getMessage());
    }

    @Test
    void driverErrorsKeepStateAndCode() {
        // The code -5501 comes back as 5501 and the state 42501 is kept, in the SQL subclass.
        PhoenixException e = PhoenixErrors.toDriverError(new SQLException("no table", "42501", -5501));
        assertEquals(PhoenixSqlException.class, e.getClass());
        assertEquals("42501", e.getSQLState());
        assertEquals(5501, e.getErrorCode());

        IOException io = new IOException("disk");
        e = assertThrows(PhoenixException.class, () -> PhoenixErrors.throwIOError(io, "x.rest"));
        assertSame(io, e.getCause());
        // The message joins the cause's text and the given name after a comma, and the IOException
        // stays the cause.
        assertEquals("[AutoREST] error 452.26: java.io.IOException: disk, x.rest", e.getMessage());
    }
}

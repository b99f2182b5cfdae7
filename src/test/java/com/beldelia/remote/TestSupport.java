/*
 * Helpers for the server's tests: a writable connection to the shared database, polling for
 * conditions that other threads make true, calling a private no-argument method by reflection, and
 * reading one number from a company row.
 */
package com.beldelia.remote;

import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Shared by the server's tests: the local MariaDB as Remote.start() reaches it, waiting, and
 * calling a worker's private round without waiting for its timer.
 */
class TestSupport {

    /**
     * The connect result is not checked here; a failed connect shows up in the first query's
     * error.
     */
    static DBGeneric database() {
        DBGeneric db = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", "DB_PASSWORD_PLACEHOLDER");
        db.readOnly = false;
        db.connect();
        return db;
    }

    /**
     * Polls up to 150 times with 100 ms sleeps, about 15 seconds, then makes one last check.
     */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Utils.sleep(100);
        }
        return condition.getAsBoolean();
    }

    static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        try {
            return m.invoke(target);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the method's own exception, so tests can check its message with
            // assertThrows.
            throw (Exception) e.getCause();
        }
    }

    /**
     * The column name goes into the SQL text unbound, so callers pass only fixed column names; the
     * first row's value is read.
     */
    static long column(DBGeneric db, String column, int companyId) {
        var t = db.getData("select " + column + " from sr_company where id=?", companyId);
        t.next();
        return t.getLong(column);
    }
}

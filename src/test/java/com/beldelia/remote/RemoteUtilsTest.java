/*
 * Checks RemoteUtils' readers of session values and request parameters, which fall back to 0 or ""
 * on missing or non-numeric input, and its array and e-mail matchers. Sessions and requests are
 * faked by proxies backed by maps.
 */
package com.beldelia.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class RemoteUtilsTest {

    /**
     * The proxy answers every method with the map value keyed by its first argument, so it only
     * fits getters taking one String, such as getAttribute and getParameter.
     */
    private static <T> T backedBy(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> values.get((String) args[0])));
    }

    @Test
    void readsSessionValuesAndParameters() {
        HttpSession session = backedBy(HttpSession.class, Map.of("userid", 42L, "name", "alice", "bad", "abc"));
        // A stored Long gives its value, while "abc" and a missing key both give 0.
        assertEquals(42, RemoteUtils.sessionLong(session, "userid"));
        assertEquals(0, RemoteUtils.sessionLong(session, "bad"));
        assertEquals(0, RemoteUtils.sessionLong(session, "missing"));
        assertEquals("alice", RemoteUtils.sessionString(session, "name"));
        assertEquals("", RemoteUtils.sessionString(session, "missing"));

        HttpServletRequest request = backedBy(HttpServletRequest.class, Map.of("company", "7", "op", "x"));
        // "7" parses to 7 and "x" falls back to 0.
        assertEquals(7, RemoteUtils.getParameterInteger(request, "company"));
        assertEquals(0, RemoteUtils.getParameterInteger(request, "op"));
        assertEquals("x", RemoteUtils.getParameterString(request, "op"));
        assertEquals("", RemoteUtils.getParameterString(request, "missing"));
    }

    @Test
    void matchesArraysAndEmails() {
        assertTrue(RemoteUtils.inArray(new String[] {"a", "b"}, "b"));
        assertFalse(RemoteUtils.inArray(new String[] {"a", "b"}, "c"));
        assertTrue(RemoteUtils.validateEmail("alerts@mail.example"));
        assertFalse(RemoteUtils.validateEmail("not an address"));
    }
}

/*
 * Static helpers that read session attributes and request parameters with defaults in place of
 * nulls, and that check array membership and email syntax.
 */
package com.beldelia.remote;

import com.beldelia.common.utils.Utils;

import jakarta.mail.internet.InternetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Request;

public class RemoteUtils {

    public static String sessionString(HttpSession session, String key) {
        Object o = session.getAttribute(key);
        if (o != null) {
            return o.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns 0 when the attribute is missing or its text is not a whole number. For example, an
     * attribute of 42 gives 42 and one of 4.2 gives 0.
     */
    public static long sessionLong(HttpSession session, String key) {
        Object o = session.getAttribute(key);
        String value = "0";
        if (o != null) {
            value = o.toString();
        }
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Calls equals on each element, so the elements must be non-null. A null search matches no
     * non-null element and returns false.
     */
    public static boolean inArray(String[] array, String search) {

        for (String item : array) {
            if (item.equals(search)) {
                return true;
            }
        }

        return false;
    }

    public static String getParameter(Request request, String key) {
        String value = request.getParameter(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Converting a missing or non-numeric value is left to Utils.toInt.
     */
    public static int getParameterInteger(HttpServletRequest request, String key) {
        String value = request.getParameter(key);
        return Utils.toInt(value);
    }

    public static String getParameterString(HttpServletRequest request, String key) {
        String value = request.getParameter(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * The InternetAddress constructor and validate both throw on bad syntax, and any exception
     * yields false.
     */
    public static boolean validateEmail(String value) {
        boolean result = false;
        try {
            InternetAddress email = new InternetAddress(value);
            email.validate();
            result = true;
        } catch (Exception ex) {
        }
        return result;
    }

}

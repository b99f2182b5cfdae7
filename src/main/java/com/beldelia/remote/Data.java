/*
 * Process-wide static settings and shared state. ops is the concurrent set of operation names that
 * OptionsReader fills from the database, and every value stored is true.
 */
package com.beldelia.remote;

import java.util.concurrent.ConcurrentHashMap;

public class Data {

    public static String appName = "BeldeLia";
    public static boolean debug = false;
    public static String baseDir = "./www/";
    public static String language = "en";
    public static ConcurrentHashMap<String, Boolean> ops = new ConcurrentHashMap<>();
    public static final String alertMails = "alerts@mail.example,ops@mail.example,support@mail.example";

}

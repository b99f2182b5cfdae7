package com.beldelia.remote;

/**
 * A row of sr_users as the server keeps it.
 */
public class User {

    public long id = 0;
    public long created = 0;
    public String token = "";
    public String name = "";

}

/*
 * Status record for a system identified by code. healthy stays false and statusUpdate stays 0
 * until they are set.
 */
package com.beldelia.remote;

public class SAPSystem {

    public String name = "";
    public String code;
    public boolean healthy = false;
    public long statusUpdate = 0;

    public SAPSystem(String code) {
        this.code = code;
    }

}

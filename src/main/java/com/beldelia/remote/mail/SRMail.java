package com.beldelia.remote.mail;

public class SRMail {

    /**
     * One address or several, separated by commas.
     */
    public String to = "";
    public String subject = "";
    public String message = "";

}

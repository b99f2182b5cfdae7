/*
 * Result of parsing a balance reply. error marks the failure, stores the text and returns this, so
 * a caller can return it directly.
 */
package com.beldelia.remote;

public class SMSCredits {

    public long sms = 0;
    public long ivr = 0;

    public boolean error = false;
    public String errorMessage = "";

    public SMSCredits() {
    }

    public SMSCredits error(String message) {
        error = true;
        errorMessage = message;
        return this;
    }
}

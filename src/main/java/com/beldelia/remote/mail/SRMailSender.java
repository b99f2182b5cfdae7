/*
 * Sends an SRMail as a plain UTF-8 text message and turns any failure into an error CallResult
 * that keeps the exception.
 */
package com.beldelia.remote.mail;

import com.beldelia.common.utils.CallResult;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends a mail by SMTP. Server, port and sender come from the standard mail.* system properties
 * (mail.smtp.host, mail.smtp.port, mail.from).
 */
public class SRMailSender {

    public CallResult send(SRMail mail) {
        try {
            // getInstance builds a new session from the system properties on each call.
            Session session = Session.getInstance(System.getProperties());
            MimeMessage message = new MimeMessage(session);
            message.setFrom();
            // The comma-separated list is parsed here; a malformed address throws and gives an
            // error result.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.to));
            message.setSubject(mail.subject, "UTF-8");
            message.setText(mail.message, "UTF-8");
            // Blocks until the SMTP server accepts the message or the send fails.
            Transport.send(message);
            return CallResult.success();
        } catch (Exception e) {
            return CallResult.error("Mail to " + mail.to + " failed: " + e.getMessage(), e);
        }
    }

}

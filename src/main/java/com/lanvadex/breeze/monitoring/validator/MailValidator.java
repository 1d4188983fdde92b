/*
 * Sends one real test email and reports whether it went through, as a single ValidationResult.
 * validate reads the SMTP settings from ConfigProperty and the recipient list from the PPS_CONFIG
 * table through getValidationEmailList. It fills the body and subject templates with this host's
 * name and address using processMailTemplate, then hands everything to sendMessage. Any exception
 * along that path becomes a FAILED result instead of being thrown. The recipient list is cached in
 * an instance field, so repeated validate calls on one instance hit the database only until a
 * non-null value has been read.
 */
package com.lanvadex.breeze.monitoring.validator;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailValidator implements IComponentValidator {
    private static final Logger logger = Logger.getLogger(MailValidator.class);

    /**
     * After filling in the template, a host named host1 gets the subject "Mail Validation -
     * host1".
     */
    private static String subjectTemplate = "Mail Validation - {localhostname}";

    /**
     * Holds the recipient list once it has been read, and stays null until a query returns a
     * value.
     */
    private String validationEmailList = null;

    private static String mailTemplate = "This is a Validation email from {localhostname}:{ipaddress}\n";

    /**
     * Close errors are only logged, so a failing close in getValidationEmailList's finally block
     * cannot replace the query's own result or exception.
     */
    private void closeContext(Context ctx) {
        try {
            ctx.close();
        } catch (Exception e) {
            logger.error("Couldn\'t close context for MeetingMonitor: " + e.getMessage());
        }
    }

    private String processMailTemplate(Map<String, String> dataMap, String aTemplate) {
        StringBuilder template = new StringBuilder(aTemplate);
        String tempdata = template.toString();
        Iterator<String> iter = dataMap.keySet().iterator();
        int startindex = 0;
        while (iter.hasNext()) {
            String mapkey = iter.next();
            String key = "{" + mapkey + "}";
            int index = tempdata.indexOf(key, startindex);
            do {
                int endindex = index + key.length();
                String tokendata = dataMap.get(mapkey);
                if (tokendata == null || index <= 0) {
                    index = 0;
                } else {
                    template.replace(index, endindex, tokendata);
                }
                startindex = index;
                tempdata = template.toString();
                index = tempdata.indexOf(key, startindex);
            } while (index > 0);
            startindex = 0;
        }
        return template.toString();
    }

    /**
     * Runs the query only while the cached value is null. A query failure is logged and rethrown,
     * so validate records it as the failure reason.
     */
    private String getValidationEmailList() throws Exception {
        if (validationEmailList == null) {
            Context ctx = new Context("getValidationEmail");
            try {
                String sql = "select pc.section, pc.name, pc.value from PPS_CONFIG pc where pc.name='validation-emaillist'";
                Statement ps = ctx.prepareStatement(sql);
                Row row = ps.getRow();
                validationEmailList = row.getString("value");
            } catch (Exception e) {
                logger.error("Couldn\'t execute query to get validationEmail for MailValidator: " + e.getMessage());
                throw e;
            } finally {
                closeContext(ctx);
            }
        }
        return validationEmailList;
    }

    public ValidatorInfo getInfo() {
        ValidatorInfo result = null;
        return result;
    }

    /**
     * Builds a session per call from the system properties plus the SMTP settings, then sends a
     * plain-text message to every address in the semicolon-separated list. Failures from address
     * parsing or Transport.send propagate to the caller.
     */
    private void sendMessage(String smtpHost, String smtpUser, String smtpPwd, String body, String from, String to, String subject, boolean isFromSystemEmail) throws Exception {
        // System properties serve as defaults here rather than being copied, so the puts below
        // override them only inside this Properties object.
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", smtpHost);
        // Chooses the envelope sender: the configured system address when the flag is set,
        // otherwise the from argument.
        if (isFromSystemEmail)
            props.put("mail.smtp.from", ConfigProperty.systemEmail);
        else
            props.put("mail.smtp.from", from);
        props.put("mail.smtp.connectiontimeout", ConfigProperty.smtpConnectionTimeout);
        props.put("mail.smtp.timeout", ConfigProperty.smtpIOTimeout);
        Session session = null;
        // Authentication is turned on only when a non-empty user name is configured, and only then
        // is PasswordAuthenticator given to the session.
        if (smtpUser != null && smtpUser.length() > 0) {
            props.put("mail.smtp.auth", "true");
            session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPwd));
        } else {
            props.put("mail.smtp.auth", "false");
            session = Session.getInstance(props, null);
        }
        Message msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        String[] toEmails = to.split(";");
        if (toEmails.length < 1)
            throw new Exception("Invalid validation email list");
        InternetAddress[] tos = new InternetAddress[toEmails.length];
        int i = 0;
        for (String e : toEmails) {
            InternetAddress toAddress = new InternetAddress(e);
            tos[i++] = toAddress;
        }
        msg.addRecipients(Message.RecipientType.TO, tos);
        msg.setSubject(subject);
        msg.setText(body);
        Transport.send(msg);
    }

    /**
     * Produces a list with exactly one result. It starts as OK and is switched to FAILED with a
     * reason if any step throws.
     */
    public List<ValidationResult> validate() {
        List<ValidationResult> ret = new ArrayList<ValidationResult>();
        ValidationResult result = new ValidationResult();
        result.setStatus("OK");
        long start = System.currentTimeMillis();
        String reason = null;
        String localhostname = "";
        String ipAddress = "";
        // If the local address cannot be resolved, the host name and IP stay empty strings, and
        // the component id and templates use those.
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ipAddress = addr.getHostAddress();
            localhostname = addr.getHostName();
        } catch (Exception e) {
        }
        try {
            try {
                result.setComponentType("MAIL");
                result.setComponentId(ipAddress);
                String hostname = ConfigProperty.smtpHosts;
                String username = ConfigProperty.smtpUsername;
                String password = ConfigProperty.smtpPassword;
                String fromEmail = ConfigProperty.systemEmail;
                String validationEmail = getValidationEmailList();
                // An empty or missing recipient list is treated as a failure before any mail is
                // attempted.
                if (validationEmail == null || validationEmail.length() == 0) {
                    throw new Exception("Invalid validation email list " + validationEmail);
                }
                boolean isFromSystemAdmin = true;
                StringBuilder builder = new StringBuilder();
                builder.append("host=" + hostname + ";");
                builder.append("username=" + username + ";");
                // The password is masked so the real value never enters the config info stored on
                // the result.
                builder.append("password=******;");
                builder.append("smtpConnectionTimeout=" + ConfigProperty.smtpConnectionTimeout + ";");
                builder.append("smtpConnectionTimeout=" + ConfigProperty.smtpConnectionTimeout + ";");
                builder.append("smtpIOTimeout=" + ConfigProperty.smtpIOTimeout + ";");
                Map<String, String> data = new HashMap<String, String>();
                data.put("email-to", validationEmail);
                data.put("sender-email", fromEmail);
                data.put("email-contact", fromEmail);
                data.put("localhostname", localhostname);
                data.put("ipaddress", ipAddress);
                String body = processMailTemplate(data, mailTemplate);
                String subj = processMailTemplate(data, subjectTemplate);
                result.setConfigInfo(builder.toString());
                sendMessage(hostname, username, password, body, fromEmail, validationEmail, subj, isFromSystemAdmin);
            } catch (Exception e) {
                result.setStatus("FAILED");
                reason = e.getMessage();
                // Messages longer than 255 characters are cut to their first 250.
                if (reason != null && reason.length() > 255) {
                    reason = reason.substring(0, 250);
                }
                result.setReason(reason);
            }
        } catch (Throwable e) {
            throw e;
        }
        // Latency is set on success and failure alike, and covers the database lookup as well as
        // the SMTP send.
        result.setLatency(System.currentTimeMillis() - start);
        ret.add(result);
        return ret;
    }

    /**
     * Supplies the configured SMTP user name and password when the mail session asks for
     * credentials.
     */
    class PasswordAuthenticator extends Authenticator {
        String m_username;
        String m_password;

        public PasswordAuthenticator(String username, String password) {
            m_username = username;
            m_password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(m_username, m_password);
        }
    }
}

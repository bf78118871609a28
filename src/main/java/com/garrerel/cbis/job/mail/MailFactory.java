/*
 * Builds one JavaMail SMTP session from notification or publication settings and hands out mails
 * bound to it. The constructor reads each setting from its mail.* key or its publish.smtp.* key,
 * with a default, and maps the results onto the standard mail.smtp.* session properties. getMail
 * then wraps that same session in a new Mail on every call.
 */
package com.garrerel.cbis.job.mail;

import com.garrerel.cbis.utility.PropertiesConverter;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

/**
 * Factory of Mail on one SMTP session. The server is read from the
 * notification keys (mail.*) or the publication keys (publish.smtp.*).
 * 
 */
public class MailFactory implements IMailFactory {

	/**
	 * SMTP session of the created mails.
	 */
	private final Session session;

	/**
	 * Constructor.
	 * 
	 * @param properties notification or publication properties.
	 */
	public MailFactory(Properties properties) {
		// Defaults: local host, port 25, SSL and authentication off, empty login and password.
		final String host = PropertiesConverter.getMultiplePropertyString(properties, "localhost",
				"mail.host", "publish.smtp.host");
		final int port = PropertiesConverter.getMultiplePropertyInt(properties, 25,
				"mail.port", "publish.smtp.port");
		final boolean ssl = PropertiesConverter.getMultiplePropertyBoolean(properties, false,
				"mail.ssl.use", "publish.smtp.ssl.use");
		final boolean credential = PropertiesConverter.getMultiplePropertyBoolean(properties, false,
				"mail.credential.use", "publish.smtp.credential.use");
		final String login = PropertiesConverter.getMultiplePropertyString(properties, "",
				"mail.login", "publish.smtp.login");
		final String password = PropertiesConverter.getMultiplePropertyString(properties, "",
				"mail.password", "publish.smtp.password");

		// Every value goes in as a String, because Properties.getProperty ignores values that are
		// not strings.
		final Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		props.put("mail.smtp.auth", String.valueOf(credential));
		// With credentials off, the authenticator stays null and mail.smtp.auth is false, so the
		// login and password are never handed to the session.
		Authenticator authenticator = null;
		if (credential) {
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, password);
				}
			};
		}
		session = Session.getInstance(props, authenticator);
	}

	@Override
	public IMail getMail() {
		return new Mail(session);
	}
}

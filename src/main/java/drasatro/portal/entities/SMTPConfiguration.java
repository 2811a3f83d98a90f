/*
 * Stores one SMTP server setup and turns it into a Jakarta Mail Session. fromRequest overwrites
 * this instance's fields from form parameters, including the inherited id and record logging info,
 * and returns this. createEmailSession reads those fields to build the mail properties and, when
 * credentials are present, an Authenticator.
 */
package drasatro.portal.entities;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Properties;

import org.bson.types.ObjectId;

public class SMTPConfiguration extends EntityBase implements BuildableFromRequest <SMTPConfiguration> {

	public enum SecurityType {

		SSL, TLS, STARTTLS;

		@Override
		public String toString () {
			// STARTTLS prints as "StartTLS", unlike its constant name. fromRequest parses with
			// valueOf, so the form must send "SSL", "TLS" or "STARTTLS", not this text.
			return this == SSL? "SSL": this == TLS? "TLS": "StartTLS";
		}
	}

	private static final long serialVersionUID = -8428720051542838676L;
	private String            configurationName = null;
	private String            server            = null;
	private int port              = 0;
	/**
	 * securityType is consulted only when this is true.
	 */
	private boolean secure            = false;
	private boolean authRequired      = false;
	private SecurityType securityType      = null;
	private String       userName          = null;
	private String       password          = null;

	public SMTPConfiguration () {
	}

	public String getConfigurationName () {
		return configurationName;
	}

	public void setConfigurationName (final String configurationName) {
		this.configurationName = configurationName;
	}

	public String getServer () {
		return server;
	}

	public void setServer (final String server) {
		this.server = server;
	}

	public int getPort () {
		return port;
	}

	public void setPort (final int port) {
		this.port = port;
	}

	public boolean isSecure () {
		return secure;
	}

	public void setSecure (final boolean secure) {
		this.secure = secure;
	}

	public boolean isAuthRequired () {
		return authRequired;
	}

	public void setAuthRequired (final boolean authRequired) {
		this.authRequired = authRequired;
	}

	public SecurityType getSecurityType () {
		return securityType;
	}

	public void setSecurityType (final SecurityType securityType) {
		this.securityType = securityType;
	}

	public String getUserName () {
		return userName;
	}

	public void setUserName (final String userName) {
		this.userName = userName;
	}

	public String getPassword () {
		return password;
	}

	public void setPassword (final String password) {
		this.password = password;
	}

	public Session createEmailSession () {

		// The anonymous Authenticator captures these local copies, so setter calls made after the
		// session exists do not change its credentials.
		final String server = this.server;
		final int port = this.port;
		final String userName = this.userName;
		final String password = this.password;
		final boolean secure = this.secure;
		final boolean authRequired = this.authRequired;

		final Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.host", server);
		props.put("mail.smtp.host", server);
		// This follows authRequired even when no usable credentials exist, in which case the
		// session below is built without an Authenticator.
		props.put("mail.smtp.auth", String.valueOf(authRequired));
		props.put("mail.smtp.port", String.valueOf(port));
		// Tells Jakarta Mail not to wait for the server's reply to QUIT when closing.
		props.put("mail.smtp.quitwait", "false");
		// Examples: secure with STARTTLS keeps the plain smtp protocol and upgrades the
		// connection. Secure with SSL or TLS switches to smtps with SSL from the start. Not
		// secure, or no securityType, leaves plain smtp.
		if (secure && securityType != null && securityType == SecurityType.STARTTLS) {
			props.put("mail.smtp.starttls.enable", "true");
		} else if (secure && securityType != null && securityType != SecurityType.STARTTLS) {
			props.put("mail.transport.protocol", "smtps");
			props.put("mail.smtp.ssl.enable", "true");
		}

		// Both credentials must be non-blank after stripping; a blank user name or password falls
		// through to a session without login details.
		if (authRequired && userName != null && !userName.strip().isEmpty() && password != null && !password.strip().isEmpty()) {
			final Authenticator authenticator = new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication () {
					return new PasswordAuthentication(userName, password);
				}
			};

			// getInstance returns a new Session for each call, built from these properties.
			return Session.getInstance(props, authenticator);
		}
		return Session.getInstance(props);
	}

	@Override
	public SMTPConfiguration fromRequest (HttpServletRequest request) {

		final String id = request.getParameter("id");
		final String configurationName = request.getParameter("configurationName");
		final String server = request.getParameter("server");
		final String portValue = request.getParameter("port");
		// port must be present and numeric: " 25 " becomes 25, a missing value throws
		// NullPointerException and "abc" throws NumberFormatException.
		final int port = Integer.parseInt(portValue.strip());
		// Only the value "1", after stripping, counts as checked. Anything else, including "true"
		// or "on", gives false.
		final boolean secure = request.getParameter("secure") != null && request.getParameter("secure").strip().equals("1");
		final boolean authRequired = request.getParameter("authRequired") != null && request.getParameter("authRequired").strip().equals("1");
		final String securityType = request.getParameter("securityType");
		String userName = request.getParameter("userName");
		// Blank credentials become null so they are not stored as empty strings.
		if (userName != null && userName.strip().isEmpty()) userName = null;
		String password = request.getParameter("password");
		if (password != null && password.strip().isEmpty()) password = null;

		// id must be a valid ObjectId hex string, or the constructor throws
		// IllegalArgumentException. id, configurationName and server are required; a missing one
		// throws NullPointerException.
		this.id = new ObjectId(id.strip());
		this.configurationName = configurationName.strip();
		this.server = server.strip();
		this.port = port;
		this.secure = secure;
		this.authRequired = authRequired;
		// A blank or missing value yields null. An unknown name makes valueOf throw
		// IllegalArgumentException.
		this.securityType = securityType != null && !securityType.strip().isEmpty()? SecurityType.valueOf(securityType.strip()): null;
		// Credentials are kept only while authRequired is set, so unchecking it clears any stored
		// user name and password.
		this.userName = authRequired && userName != null? userName.strip(): null;
		this.password = authRequired && password != null? password.strip(): null;
		this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
		return this;
	}
}

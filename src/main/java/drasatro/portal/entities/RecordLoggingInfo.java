/*
 * Holds the client details recorded when an entity is built from a web request: address, user
 * agent, session id and the logged-in user's id. fromRequest fills all four from one servlet
 * request, and the SMTP configuration and sales agent builders call it.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;

import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;

public class RecordLoggingInfo implements Serializable {

	private static final long serialVersionUID = 4335515954019215076L;
	private String            ipAddress        = null;
	private String            userAgent        = null;
	private String            sessionID        = null;
	private ObjectId          userID           = null;

	public RecordLoggingInfo () {
	}

	public String getIpAddress () {
		return ipAddress;
	}

	public void setIpAddress (final String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setUserAgent (final String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent () {
		return userAgent;
	}

	public String getSessionID () {
		return sessionID;
	}

	public void setSessionID (String sessionID) {
		this.sessionID = sessionID;
	}

	public ObjectId getUserID () {
		return userID;
	}

	public void setUserID (ObjectId userID) {
		this.userID = userID;
	}

	public static RecordLoggingInfo fromRequest (final HttpServletRequest request) {
		final String ip = DrasatroPortalApplication.getRemoteAddress(request);
		// Passing false reads only an existing session and never creates one. With no session,
		// both sessionID and userID stay null.
		final HttpSession session = request.getSession(false);
		final String sessionID = session != null? session.getId(): null;
		// A request without this header leaves userAgent null.
		final String userAgent = request.getHeader("User-Agent");
		final RecordLoggingInfo recordLoggingInfo = new RecordLoggingInfo();
		recordLoggingInfo.ipAddress = ip;
		recordLoggingInfo.sessionID = sessionID;
		recordLoggingInfo.userAgent = userAgent;
		if (session != null) {
			// The session attribute "user" must hold a User or the cast throws ClassCastException.
			// A missing attribute leaves userID null.
			final User user = (User) session.getAttribute("user");
			if (user != null) recordLoggingInfo.userID = user.id;
		}
		return recordLoggingInfo;
	}
}

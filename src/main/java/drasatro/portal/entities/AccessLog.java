/*
 * Entity recording a visited URL, the id of the logged-in user if there is one, and request data.
 * fromRequest fills the URL, the user id and the shared recordLoggingInfo from a servlet request;
 * requestData is set only through its setter.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.bson.types.ObjectId;

public class AccessLog extends EntityBase
{
	private static final long	serialVersionUID	= -1292646324901493824L;

	private String				url					= null;
	private ObjectId			userID				= null;
	private String				requestData			= null;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public ObjectId getUserID()
	{
		return userID;
	}

	public void setUserID(ObjectId userID)
	{
		this.userID = userID;
	}

	public String getRequestData()
	{
		return requestData;
	}

	public void setRequestData(String requestData)
	{
		this.requestData = requestData;
	}

	public static AccessLog fromRequest(String url , HttpServletRequest request)
	{
		ObjectId	userID			= null;
		// Passing false means logging never creates a session for an anonymous visitor; without a
		// session or a "user" attribute, userID stays null.
		HttpSession	session			= request.getSession(false);
		
		if(session != null)
		{	
			User user = (User) session.getAttribute("user");		
			
			if(user != null)
			{
				userID = user.id;
			}
		}
		
		final AccessLog accessLog 	= new AccessLog();
		
		accessLog.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
		accessLog.url = url;
		accessLog.userID = userID;
		
		return accessLog;
	}
}

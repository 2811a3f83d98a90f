/*
 * Entity describing the reaction to an AppEvent: whether to send email, which SMTP configuration
 * to use, and the sender, reply-to, recipients, subject and body. fromRequest overwrites this
 * instance from request parameters and returns it, stripping text and turning blank text into
 * null. The SMTP setting is kept in two forms: smtpConfigurationID is what fromRequest fills,
 * while smtpConfigurationObject holds a resolved SMTPConfiguration and is only set through its
 * setter.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;

public class AppEventConfiguration extends EntityBase implements BuildableFromRequest<AppEventConfiguration>
{
	private static final long 	serialVersionUID 		= 2226424653894780647L;

	private AppEvent			event					= null;
	private boolean				sendEmail				= false;
	private ObjectId			smtpConfigurationID		= null;
	private SMTPConfiguration	smtpConfigurationObject	= null;
	private String				from					= null;
	private String				replyTo					= null;
	/**
	 * Kept as a single string; fromRequest does not split or validate the addresses.
	 */
	private String				receipients				= null;
	private String				subject					= null;
	private String				body					= null;

	public AppEvent getEvent()
	{
		return event;
	}

	public void setEvent(AppEvent event)
	{
		this.event = event;
	}

	public boolean isSendEmail()
	{
		return sendEmail;
	}

	public void setSendEmail(boolean sendEmail)
	{
		this.sendEmail = sendEmail;
	}

	public ObjectId getSmtpConfigurationID()
	{
		return smtpConfigurationID;
	}

	public void setSmtpConfigurationID(ObjectId smtpConfigurationID)
	{
		this.smtpConfigurationID = smtpConfigurationID;
	}

	public SMTPConfiguration getSmtpConfigurationObject()
	{
		return smtpConfigurationObject;
	}

	public void setSmtpConfigurationObject(SMTPConfiguration smtpConfigurationObject)
	{
		this.smtpConfigurationObject = smtpConfigurationObject;
	}

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public void setReplyTo(String replyTo)
	{
		this.replyTo = replyTo;
	}

	public String getReceipients()
	{
		return receipients;
	}

	public void setReceipients(String receipients)
	{
		this.receipients = receipients;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/**
	 * Mutates and returns this, so new AppEventConfiguration().fromRequest(request) yields a
	 * filled object in one expression.
	 */
	@Override
	public AppEventConfiguration fromRequest(HttpServletRequest request)
	{
		final String 	event 				= request.getParameter("event");
		// True only when the stripped parameter is exactly "1"; "true", "on" or an absent
		// parameter all give false.
		final boolean	sendEmail 			= request.getParameter("sendEmail") != null && request.getParameter("sendEmail").strip().equals("1");
		final String 	smtpConfigurationID = request.getParameter("smtpConfigurationID");
		final String 	from 				= request.getParameter("from");
		final String 	replyTo 			= request.getParameter("replyTo");
		final String 	receipients 		= request.getParameter("receipients");
		final String 	subject				= request.getParameter("subject");
		final String 	body 				= request.getParameter("body");

		// The parameter must be a constant name such as "SALES_ENTRY_ADDED", not its label; an
		// unknown name makes valueOf throw IllegalArgumentException, and a missing parameter fails
		// on strip().
		this.event = AppEvent.valueOf(event.strip());
		this.sendEmail = sendEmail;
		// A non-blank value must be a valid ObjectId hex string, otherwise the ObjectId
		// constructor throws.
		this.smtpConfigurationID = smtpConfigurationID == null || smtpConfigurationID.strip().isEmpty() ? null : new ObjectId(smtpConfigurationID);
		this.from = from == null || from.strip().isEmpty() ? null : from.strip();
		this.replyTo = replyTo == null || replyTo.strip().isEmpty() ? null : replyTo.strip();
		this.receipients = receipients == null || receipients.strip().isEmpty() ? null : receipients.strip();
		this.subject = subject == null || subject.strip().isEmpty() ? null : subject.strip();
		this.body = body == null || body.strip().isEmpty() ? null : body.strip();
		// Logging info is taken from the current request on every call, replacing any earlier
		// value.
		this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
		
		return this;
	}

}

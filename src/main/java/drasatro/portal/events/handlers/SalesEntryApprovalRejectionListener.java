/*
 * Sends an HTML notification email when a sales entry's approval is rejected, including the reason
 * given for the rejection. onApplicationEvent reads the entry and the reason from the event and
 * hands both to a new thread running onSalesEntryApprovalRejected, so the publisher does not wait
 * on SMTP. That method loads the SALES_ENTRY_REJECTED configuration and stops quietly unless it
 * exists, enables email and names an SMTP configuration. It resolves the templates, inserts the
 * reason into the rejection tag, builds the message and sends it. Errors are printed and logged,
 * never rethrown.
 */
package drasatro.portal.events.handlers;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.springframework.context.ApplicationListener;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.AppEvent;
import drasatro.portal.entities.AppEventConfiguration;
import drasatro.portal.entities.SMTPConfiguration;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.events.SalesEntryApprovalRejectionEvent;
import drasatro.portal.managers.AppEventConfigurationManager;

public class SalesEntryApprovalRejectionListener implements ApplicationListener<SalesEntryApprovalRejectionEvent> {
	 
	@Override
	public void onApplicationEvent(SalesEntryApprovalRejectionEvent event) {
		DrasatroPortalApplication.log("Invoked SalesEntryApprovalRejectionListener.onApplicationEvent", this.getClass());
      	
        SalesEntry entry = (SalesEntry)event.getSource();
        // The reason is read here, on the publishing thread, and captured by the lambda together
        // with the entry.
        String reason = event.getReason();
        
        Thread thread = new Thread(()->this.onSalesEntryApprovalRejected(entry, reason));
        thread.start();  
	} 
	
	private void onSalesEntryApprovalRejected(SalesEntry entry, String reason) {
		// Try-with-resources closes the manager on every path, including each early return.
		try(AppEventConfigurationManager manager = new AppEventConfigurationManager()){
			
				AppEventConfiguration config = manager.getConfigurationForEvent(AppEvent.SALES_ENTRY_REJECTED); 
				if (config == null) {
					//no configuration for handling this event.
					//do nothing.
					return;
				}   
				
				if (!config.isSendEmail()) {
					//no email is configured to be sent for this event.
					//do nothing.
					return;
				} 
						
				// The SMTP object is needed below for both the session and the transport, so a
				// missing ID or object ends the send.
				if ((config.getSmtpConfigurationID() == null) || (config.getSmtpConfigurationObject() == null)) {
					//no SMTP configuration specified for this event.
					//do nothing.
					return;
				}   
				
			    //now get the email template and resolve it and then send.  
				String subject = config.getSubject();
				String body = config.getBody();
				  
				// Order is generic placeholders, then entry fields, then the rejection tag.
				subject = DrasatroPortalApplication.resolveGeneric(subject);
				body = DrasatroPortalApplication.resolveGeneric(body);
				
				subject = entry.resolveBody(subject);
				body = entry.resolveBody(body); 
				
				//now put the rejection reason in the tags.
				subject = subject.replace("[sales_entry_rejection_reason]", reason);  
				body = body.replace("[sales_entry_rejection_reason]", DrasatroPortalApplication.htmlEncode(reason)); 
				
				
				Session session = config.getSmtpConfigurationObject().createEmailSession();
		        session.setDebug(true);
		        session.setDebugOut(System.out);
		        
		        MimeMessage message = new MimeMessage(session);
		        message.setHeader("Content-Type", "text/html; charset=utf-8");
		        message.setHeader("MIME-Version", "1.0");
		         
		        
		        String from = config.getFrom();
				// A blank or null sender leaves From unset and falls back to the session's
				// defaults.
				if ((from != null) && (!from.strip().isEmpty())){
					message.setFrom(new InternetAddress(from));
				} 
				
				
				String replyTo = config.getReplyTo();
				if ((replyTo != null) && (!replyTo.strip().isEmpty())){
					message.setReplyTo(InternetAddress.parse(replyTo));
				} 
				
				String receipients = config.getReceipients();
		        // The recipient string is parsed as a comma-separated address list; a parse error
		        // is handled by the catch below.
		        message.addRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(receipients)); 
		        message.setSubject(subject);
		        message.setContent(body, "text/html; charset=utf-8");
		        
		        SMTPConfiguration smtpConfiguration = config.getSmtpConfigurationObject();   
		       
		        // smtps is used only for a secure setting whose type is not STARTTLS; STARTTLS and
		        // insecure settings connect with smtp.
		        Transport transport = session.getTransport(smtpConfiguration.isSecure() && (smtpConfiguration.getSecurityType() != SMTPConfiguration.SecurityType.STARTTLS) ? "smtps" : "smtp");
				// Credentials are sent only when the configuration requires auth; otherwise
				// connect uses the session's properties.
				if (config.getSmtpConfigurationObject().isAuthRequired()){
					String userName = smtpConfiguration.getUserName();
					String password = smtpConfiguration.getPassword();    
					transport.connect(userName, password);
				}
				else{     
					transport.connect(); 
				}
				
				try {
					// The message's own To list is passed as the send targets, and the finally
					// closes the connection even on failure.
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}

				 
			}  
			catch(Throwable t){
				// Throwable is caught so nothing escapes the worker thread; the stack trace goes
				// to standard error and the message to the app log.
				t.printStackTrace();
				DrasatroPortalApplication.log(t.getMessage(), this.getClass());
				 
			}	
	} 
 
}

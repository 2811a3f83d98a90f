/*
 * Sends an HTML notification email when a sales entry is approved, without blocking the code that
 * published the event. onApplicationEvent takes the SalesEntry from the event source and starts a
 * new thread that runs onSalesEntryApproved. That method loads the configuration for
 * SALES_ENTRY_APPROVED and returns quietly unless it exists, enables email and has an SMTP
 * configuration. It then fills the subject and body templates, first with generic values and then
 * with the entry's own, and sends the message over a transport chosen from the SMTP settings. Any
 * failure is printed and logged, never rethrown.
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
import drasatro.portal.events.SalesEntryApprovedEvent;
import drasatro.portal.managers.AppEventConfigurationManager;

public class SalesEntryApprovalListener implements ApplicationListener<SalesEntryApprovedEvent> {
	 
	@Override
	public void onApplicationEvent(SalesEntryApprovedEvent event) {
		DrasatroPortalApplication.log("Invoked SalesEntryApprovalListener.onApplicationEvent", this.getClass());
      	
        SalesEntry entry = (SalesEntry)event.getSource();
        
        // A fresh thread per event lets the publisher return at once, and any error in the mail
        // work stays on that thread.
        Thread thread = new Thread(()->this.onSalesEntryApproved(entry));
        thread.start();  
	} 
	
	private void onSalesEntryApproved(SalesEntry entry) {
		// Try-with-resources closes the manager on every exit, including the early returns below.
		try(AppEventConfigurationManager manager = new AppEventConfigurationManager()){
			
				AppEventConfiguration config = manager.getConfigurationForEvent(AppEvent.SALES_ENTRY_APPROVED);  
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
						
				// Both the ID and the resolved object must be present, because the object is used
				// below to build the session and pick the transport.
				if ((config.getSmtpConfigurationID() == null) || (config.getSmtpConfigurationObject() == null)) {
					//no SMTP configuration specified for this event.
					//do nothing.
					return;
				} 
				
			    //now get the email template and resolve it and then send.  
				String subject = config.getSubject();
				String body = config.getBody();
				  
				// Generic placeholders are replaced first, so resolveBody receives the template
				// with those already substituted.
				subject = DrasatroPortalApplication.resolveGeneric(subject);
				body = DrasatroPortalApplication.resolveGeneric(body);
				
				subject = entry.resolveBody(subject);
				body = entry.resolveBody(body);  
				
				
				Session session = config.getSmtpConfigurationObject().createEmailSession();
		        session.setDebug(true);
		        session.setDebugOut(System.out);
		        
		        MimeMessage message = new MimeMessage(session);
		        message.setHeader("Content-Type", "text/html; charset=utf-8");
		        message.setHeader("MIME-Version", "1.0");
		         
		        
		        String from = config.getFrom();
				// A null or blank value leaves the header unset, so the session's defaults apply.
				if ((from != null) && (!from.strip().isEmpty())){
					message.setFrom(new InternetAddress(from));
				} 
				
				
				String replyTo = config.getReplyTo();
				if ((replyTo != null) && (!replyTo.strip().isEmpty())){
					message.setReplyTo(InternetAddress.parse(replyTo));
				} 
				
				String receipients = config.getReceipients();
		        // The recipient string may hold several comma-separated addresses; a malformed one
		        // throws and ends up in the catch below.
		        message.addRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(receipients)); 
		        message.setSubject(subject);
		        message.setContent(body, "text/html; charset=utf-8");
		        
		        SMTPConfiguration smtpConfiguration = config.getSmtpConfigurationObject();   
		       
		        // Implicit TLS uses the smtps protocol, everything else smtp: secure with STARTTLS
		        // gives smtp, secure with another type gives smtps, and not secure gives smtp.
		        Transport transport = session.getTransport(smtpConfiguration.isSecure() && (smtpConfiguration.getSecurityType() != SMTPConfiguration.SecurityType.STARTTLS) ? "smtps" : "smtp");
				// With auth, the stored user name and password go to connect; otherwise connect
				// relies on the session's own properties.
				if (config.getSmtpConfigurationObject().isAuthRequired()){
					String userName = smtpConfiguration.getUserName();
					String password = smtpConfiguration.getPassword();    
					transport.connect(userName, password);
				}
				else{     
					transport.connect(); 
				}
				
				// The finally closes the connection even when sending fails.
				try {
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
				 
			}  
			catch(Throwable t){
				// Catching Throwable keeps every error inside this thread; only its message
				// reaches the application log.
				t.printStackTrace();
				DrasatroPortalApplication.log(t.getMessage(), this.getClass());
				
				//just log the exception and continue.
				//do not throw the exception up the chain.
			}	
	} 
 
}

/*
 * Sends an HTML notification email when a sales entry is saved, choosing which configured event
 * applies from the save type carried by the event. onApplicationEvent reads the entry and its
 * event type and starts a new thread running onSalesEntryAdded for type 1 or onSalesEntryModified
 * for type 2, so the publisher does not wait for SMTP. Both methods follow the same steps and
 * differ only in the AppEvent they look up. Each loads that event's configuration and stops unless
 * it exists, enables email and names an SMTP configuration. It then fills the subject and body
 * templates and builds and sends the message, printing and logging failures instead of rethrowing
 * them.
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
import drasatro.portal.events.SalesEntrySaveEvent;
import drasatro.portal.managers.AppEventConfigurationManager;

public class SalesEntrySaveListener implements ApplicationListener<SalesEntrySaveEvent> {
	 
	@Override
	public void onApplicationEvent(SalesEntrySaveEvent event) {
		DrasatroPortalApplication.log("Invoked SalesEntrySaveListener.onApplicationEvent", this.getClass());
		
		SalesEntry entry = (SalesEntry)event.getSource();
		// The type decides which AppEvent configuration the worker thread loads.
		int eventType = event.getEventType();
		
		//1: entry added, 2: entry modified
		if (eventType == 1) {
			Thread thread = new Thread(()->this.onSalesEntryAdded(entry));
	        thread.start();  
		}  
		else if (eventType == 2) {
			// Any type other than 1 or 2 starts no thread and sends nothing.
			Thread thread = new Thread(()->this.onSalesEntryModified(entry));
	        thread.start();  
		}
	}
	
	private void onSalesEntryAdded(SalesEntry entry) {
		// The manager is closed by try-with-resources on every exit, including each early return.
		try(AppEventConfigurationManager manager = new AppEventConfigurationManager()){
			
				AppEventConfiguration config = manager.getConfigurationForEvent(AppEvent.SALES_ENTRY_ADDED);  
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
						
				// Both the ID and the loaded object are required, since the object supplies the
				// session, the transport choice and the credentials.
				if ((config.getSmtpConfigurationID() == null) || (config.getSmtpConfigurationObject() == null)) {
					//no SMTP configuration specified for this event.
					//do nothing.
					return;
				}  
				
			    //now get the email template and resolve it and then send.  
				String subject = config.getSubject();
				String body = config.getBody();
				  
				// Generic placeholders are resolved before entry fields, so resolveBody receives
				// text with the generic ones already replaced.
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
				// A null or blank value leaves the From header unset.
				if ((from != null) && (!from.strip().isEmpty())){
					message.setFrom(new InternetAddress(from));
				} 
				
				
				String replyTo = config.getReplyTo();
				if ((replyTo != null) && (!replyTo.strip().isEmpty())){
					message.setReplyTo(InternetAddress.parse(replyTo));
				} 
				
				// The value can list several comma-separated addresses; a malformed address throws
				// and is caught below.
				String receipients = config.getReceipients();
		        message.addRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(receipients)); 
		        message.setSubject(subject);
		        message.setContent(body, "text/html; charset=utf-8");
		        
		        SMTPConfiguration smtpConfiguration = config.getSmtpConfigurationObject();   
		       
		        // Implicit TLS uses smtps; STARTTLS and insecure settings use smtp, for example
		        // secure plus STARTTLS gives smtp while secure plus any other type gives smtps.
		        Transport transport = session.getTransport(smtpConfiguration.isSecure() && (smtpConfiguration.getSecurityType() != SMTPConfiguration.SecurityType.STARTTLS) ? "smtps" : "smtp");
				// Credentials from the SMTP configuration are passed only when auth is required;
				// otherwise connect relies on the session's properties.
				if (config.getSmtpConfigurationObject().isAuthRequired()){
					String userName = smtpConfiguration.getUserName();
					String password = smtpConfiguration.getPassword();    
					transport.connect(userName, password);
				}
				else{      
					transport.connect(); 
				}
				
				try {
					// Closing in finally releases the connection whether or not the send succeeds.
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
				 
			}  
			catch(Throwable t){
				// Throwable is caught so no error leaves the worker thread; only the message
				// reaches the app log.
				t.printStackTrace();
				DrasatroPortalApplication.log(t.getMessage(), this.getClass());
				 
			}	
	} 
	
	private void onSalesEntryModified(SalesEntry entry) {
		// Same flow as onSalesEntryAdded, but it reads the SALES_ENTRY_MODIFIED configuration; the
		// manager is closed on every exit.
		try(AppEventConfigurationManager manager = new AppEventConfigurationManager()){
			
				AppEventConfiguration config = manager.getConfigurationForEvent(AppEvent.SALES_ENTRY_MODIFIED);  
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
						
				// Without both the ID and the loaded SMTP object there is no session or transport
				// to use, so nothing is sent.
				if ((config.getSmtpConfigurationID() == null) || (config.getSmtpConfigurationObject() == null)) {
					//no SMTP configuration specified for this event.
					//do nothing.
					return;
				}   
				
			    //now get the email template and resolve it and then send.  
				String subject = config.getSubject();
				String body = config.getBody();
				  
				// Generic placeholders first, entry fields second, the same order as for added
				// entries.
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
				// A blank or null sender leaves From unset.
				if ((from != null) && (!from.strip().isEmpty())){
					message.setFrom(new InternetAddress(from));
				} 
				 
				String replyTo = config.getReplyTo();
				if ((replyTo != null) && (!replyTo.strip().isEmpty())){
					message.setReplyTo(InternetAddress.parse(replyTo));
				} 
				
				String receipients = config.getReceipients();
		        message.addRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(receipients)); 
		        message.setSubject(subject);
		        message.setContent(body, "text/html; charset=utf-8");
		        
		        SMTPConfiguration smtpConfiguration = config.getSmtpConfigurationObject();   
		       
		        // Same protocol rule as above: smtps only for a secure setting that is not
		        // STARTTLS.
		        Transport transport = session.getTransport(smtpConfiguration.isSecure() && (smtpConfiguration.getSecurityType() != SMTPConfiguration.SecurityType.STARTTLS) ? "smtps" : "smtp");
				if (config.getSmtpConfigurationObject().isAuthRequired()){
					String userName = smtpConfiguration.getUserName();
					String password = smtpConfiguration.getPassword();    
					transport.connect(userName, password);
				}
				else{      
					transport.connect(); 
				}
				
				try {
					// The recipients already set on the message are the send targets, and finally
					// closes the transport even when sending fails.
					transport.sendMessage(message, message.getAllRecipients());
				} finally {
					transport.close();
				}
				 
			}  
			catch(Throwable t){
				// All errors stop here so the thread ends quietly after printing and logging.
				t.printStackTrace();
				DrasatroPortalApplication.log(t.getMessage(), this.getClass());
				 
			}	
	} 
}

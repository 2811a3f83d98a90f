package drasatro.portal.managers;

import com.mongodb.client.MongoCollection;

import java.util.List;

import org.bson.Document;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.AppEvent;
import drasatro.portal.entities.AppEventConfiguration;

/**
 * Stores one configuration per app event in the "app-events" collection, keyed by the event value.
 */
public class AppEventConfigurationManager implements AutoCloseable{
	
	private PortalDatabaseConnection conn = null;
	
	/**
	 * Each instance opens its own connection, and close() releases it.
	 */
	public AppEventConfigurationManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	/**
	 * Adds an app event configuration if it a config document is not already added for the app event we are trying to save.<br>
	 * If it is already added, we instead update the existing document with the new values for the app event<br>
	 * Matching is done based on the app event itself.
	 * @param config
	 */
	public void saveAppEvent(AppEventConfiguration config) {
		MongoCollection<AppEventConfiguration> collection = conn.database().getCollection("app-events",AppEventConfiguration.class);
		
		//While only 1 app event doc would exist but just in case there are multiple, we don't care what the query would return to us
		//just that it exists
		
		Document where = new Document("event",config.getEvent());
		
		// Only existence matters here, so any count above zero takes the update path.
		long count = collection.countDocuments(where);
		
		DrasatroPortalApplication.log("Executed query: "+where,getClass());
		// After an insert the method still continues below, so the document just inserted is read
		// back and replaced with the same values.
		if(count==0) {
			//the document does not exist, so insert into db
			collection.insertOne(config);
			DrasatroPortalApplication.log("Added email format document: "+where,getClass());
		}
		
		//Now we know that the document exist, find it and update the data with the data sent
		
		AppEventConfiguration existingConfiguration = collection.find(where).first();
		existingConfiguration.setBody(config.getBody());
		existingConfiguration.setEvent(config.getEvent());
		existingConfiguration.setFrom(config.getFrom());
		existingConfiguration.setReceipients(config.getReceipients());
		existingConfiguration.setRecordLoggingInfo(config.getRecordLoggingInfo());
		existingConfiguration.setReplyTo(config.getReplyTo());
		existingConfiguration.setSendEmail(config.isSendEmail());
		existingConfiguration.setSmtpConfigurationID(config.getSmtpConfigurationID());
		existingConfiguration.setSubject(config.getSubject());
		
		// Only the first document matching the event is replaced. It keeps its _id because the
		// replacement object was read from the collection.
		collection.replaceOne(where, existingConfiguration);
		DrasatroPortalApplication.log("Replaced app event configuration document with where criteria: "+where+" with data: "+existingConfiguration,getClass());
	}
	
	/**
	 * Returns null when no configuration exists for the event. The SMTP configuration is
	 * left-joined, so a config whose smtpConfigurationID matches nothing is still returned, just
	 * without smtpConfigurationObject.
	 */
	public AppEventConfiguration getConfigurationForEvent(AppEvent event) {
		MongoCollection<AppEventConfiguration> collection = conn.database().getCollection("app-events",AppEventConfiguration.class);
		Document where = new Document("event",event);
		
		Document match = new Document("$match",where);
		
		Document lookupSMTP = new Document("$lookup",new Document("from","smtp-configurations")
		.append("localField", "smtpConfigurationID")
		.append("foreignField", "_id")
		.append("as", "smtpConfigurationObject"));
		
		Document unwindSMTP = new Document("$unwind",new Document("path","$smtpConfigurationObject")
		.append("preserveNullAndEmptyArrays", true));

		List<Document> aggregate = List.of(match,lookupSMTP,unwindSMTP);
		DrasatroPortalApplication.log("Executed aggregate query: "+aggregate,getClass());
		
		return collection.aggregate(aggregate).allowDiskUse(true).first();
	}

	@Override
	public void close() throws Exception {
		if(conn!=null) {
			conn.close();
		}
		
	}
	
}

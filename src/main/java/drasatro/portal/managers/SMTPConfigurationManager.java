/*
 * Manages SMTP configurations in the smtp-configurations collection: add, edit, delete, list by
 * name prefix and fetch by id, each logged. Add and edit first check for another configuration
 * with the same name. The check matches the whole stripped name, ignoring case. When a clash is
 * found they throw RuntimeException and write nothing. Every method uses the connection opened in
 * the constructor, which close() releases.
 */
package drasatro.portal.managers;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.SMTPConfiguration;

public class SMTPConfigurationManager implements AutoCloseable {
    private PortalDatabaseConnection conn = null;

    public SMTPConfigurationManager() {
        conn = new PortalDatabaseConnection();
    }

    /**
     * True when any stored name equals this one, ignoring case and surrounding spaces: "  Main "
     * collides with "main". A null name throws NullPointerException, since strip() is called on
     * it.
     */
    private boolean configurationNameExistsForAdd(SMTPConfiguration configuration) {
        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);
        Document query = new Document("configurationName", new Document("$regex", "^" + Pattern.quote(configuration.getConfigurationName().strip()) + "$").append("$options", "i"));

        DrasatroPortalApplication.log("Executed query: " + query, getClass());

        return collection.countDocuments(query) > 0;
    }

    /**
     * Unlike the add check, a match with the same _id is the configuration being edited. That lets
     * it keep its name or change only its case; only a different id counts as a clash.
     */
    private boolean configurationNameExistsForEdit(SMTPConfiguration configuration) {
        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);
        Document query = new Document("configurationName", new Document("$regex", "^" + Pattern.quote(configuration.getConfigurationName().strip()) + "$").append("$options", "i"));

        DrasatroPortalApplication.log("Executed query: " + query, getClass());

        SMTPConfiguration existingConfiguration = collection.find(query).first();

        if (existingConfiguration != null) {
            ObjectId existingID = existingConfiguration.getId();
            // A configuration with a null id that matches a stored name counts as a clash, since
            // equals with null is false.
            return !existingID.equals(configuration.getId());
        } else {
            return false;
        }
    }

    public void addSMTPConfiguration(SMTPConfiguration configuration) {
        if (configurationNameExistsForAdd(configuration)) {
            // Nothing is inserted when the name is taken; the caller gets the name in the
            // exception message.
            throw new RuntimeException("Configuration name \"" + configuration.getConfigurationName() + "\" already exists");
        }

        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);
        collection.insertOne(configuration);

        DrasatroPortalApplication.log("Added smtp configuration document: " + configuration, getClass());
    }

    public void editSMTPConfiguration(SMTPConfiguration configuration) {
        if (configurationNameExistsForEdit(configuration)) {
            throw new RuntimeException("Configuration name \"" + configuration.getConfigurationName() + "\" already exists");
        }

        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);

        Document where = new Document("_id", configuration.getId());
        // Replaces by _id without upsert, so an unknown id changes nothing.
        collection.replaceOne(where, configuration);

        DrasatroPortalApplication.log("Replaced smtp configuration document with where criteria: " + where + " with data: " + configuration, getClass());
    }

    public void deleteSMTPConfiguration(String id) {
        // Throws IllegalArgumentException for a string that is not a valid ObjectId.
        deleteSMTPConfiguration(new ObjectId(id));
    }

    public void deleteSMTPConfiguration(ObjectId id) {
        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);

        Document where = new Document("_id", id);
        collection.deleteOne(where);

        DrasatroPortalApplication.log("Deleted smtp configuration document with where criteria: " + where, getClass());
    }

    public List<SMTPConfiguration> getSMTPConfigurationsList(String name) {
        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);

        Document sort = new Document("configurationName", 1);

        Document query = new Document();
        // A null or blank name returns every configuration. Otherwise this is a case-insensitive
        // prefix match, so "ma" finds "Main SMTP".
        if (name != null && !name.strip().isEmpty()) {
            query = query.append("configurationName", new Document("$regex", "^" + Pattern.quote(name.strip())).append("$options", "i"));
        }

        ArrayList<SMTPConfiguration> list = new ArrayList<>();

        Consumer<SMTPConfiguration> consumer = configuration -> list.add(configuration);

        // Results are sorted by name ascending and collected into a new list that the caller owns.
        collection.find(query).sort(sort).forEach(consumer);

        DrasatroPortalApplication.log("Executed query: " + query + " with sort: " + sort, getClass());
        return list;
    }

    public SMTPConfiguration fromID(String id) {
        return fromID(new ObjectId(id));
    }

    public SMTPConfiguration fromID(ObjectId id) {
        MongoCollection<SMTPConfiguration> collection = conn.database().getCollection("smtp-configurations", SMTPConfiguration.class);

        Document query = new Document("_id", id);

        DrasatroPortalApplication.log("Executed query: " + query, getClass());
        // Null when no configuration has the id.
        return collection.find(query).first();
    }

    @Override
    public void close() throws Exception {
        if (conn != null) {
            conn.close();
        }
    }
}

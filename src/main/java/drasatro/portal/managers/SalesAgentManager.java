/*
 * Manages sales agents in the sales-agents collection, each listing the companies assigned to it.
 * Add and edit reject a name that another agent already has. Names are compared whole, ignoring
 * case, after stripping spaces. Listing and lookup by id run an aggregation in which aggregateDocs
 * attaches the assigned companies' documents to each agent as assignedCompanyObjects. All calls
 * share the connection opened in the constructor, which close() releases.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.SalesAgent;

public class SalesAgentManager implements AutoCloseable, QueryAggregateWrapper {
    private PortalDatabaseConnection conn = null;

    public SalesAgentManager() {
        conn = new PortalDatabaseConnection();
    }

    /**
     * True if any agent already has this name, matched whole and ignoring case: " north desk "
     * collides with "North Desk". A null name throws NullPointerException.
     */
    private boolean salesAgentExistsForAdd(SalesAgent agent) {
        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);
        Document query = new Document("agentName", new Document("$regex", "^" + Pattern.quote(agent.getAgentName().strip()) + "$").append("$options", "i"));

        DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());

        return collection.countDocuments(query) > 0;
    }

    /**
     * A match that is this same agent by _id is not a clash. An agent can therefore be saved under
     * its own name or with only its case changed.
     */
    private boolean salesAgentExistsForEdit(SalesAgent agent) {
        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);
        Document query = new Document("agentName", new Document("$regex", "^" + Pattern.quote(agent.getAgentName().strip()) + "$").append("$options", "i"));

        SalesAgent existingAgent = collection.find(query).first();

        if (existingAgent != null) {
            ObjectId existingAgentID = existingAgent.getId();

            return !existingAgentID.equals(agent.getId());
        } else {
            return false;
        }
    }

    public void addSalesAgent(SalesAgent agent) {
        if (salesAgentExistsForAdd(agent)) {
            throw new RuntimeException("Sales agent \"" + agent.getAgentName() + "\" already exists");
        }

        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);
        collection.insertOne(agent);

        DrasatroPortalApplication.log("Added sales agent document: " + agent, getClass());
    }

    public void editSalesAgent(SalesAgent agent) {
        if (salesAgentExistsForEdit(agent)) {
            throw new RuntimeException("Sales agent \"" + agent.getAgentName() + "\" already exists");
        }

        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);

        Document where = new Document("_id", agent.getId());
        // Replaces the whole stored document by _id, so every field, assignedCompanies included,
        // takes the agent's current values.
        collection.replaceOne(where, agent);

        DrasatroPortalApplication.log("Edited sales agent document with where criteria: " + where + " with data: " + agent, getClass());
    }

    public void deleteSalesAgent(String id) {
        // Throws IllegalArgumentException for an invalid ObjectId string; unlike fromID(String),
        // the id is not stripped first.
        deleteSalesAgent(new ObjectId(id));
    }

    public void deleteSalesAgent(ObjectId id) {
        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);

        Document where = new Document("_id", id);
        collection.deleteOne(where);

        DrasatroPortalApplication.log("Deleted sales agent document with where criteria: " + where, getClass());
    }

    @Override
    public List<Document> aggregateDocs() {
        // Looks up each id in the assignedCompanies array and collects the matching company
        // documents into assignedCompanyObjects. Ids with no company are left out, and an agent
        // with no matches gets an empty array.
        Document lookup = new Document("$lookup",
                new Document("from", "companies")
                        .append("localField", "assignedCompanies")
                        .append("foreignField", "_id")
                        .append("as", "assignedCompanyObjects"));

        return List.of(lookup);
    }

    /**
     * company must not be null, since it is iterated. An empty list builds $in with no values,
     * which matches no agent.
     */
    public List<SalesAgent> getSalesAgentsList(String name, List<ObjectId> company) {
        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);

        ArrayList<Document> aggregate = new ArrayList<>();

        Document sort = new Document("$sort", new Document("agentName", 1));
        // The sort runs first on the raw collection; the filter and the company join follow it.
        aggregate.add(sort);

        BasicDBList companiesList = new BasicDBList();
        for (ObjectId compID : company) {
            companiesList.add(compID);
        }

        Document in = new Document("$in", companiesList);
        // assignedCompanies is an array, so $in keeps an agent assigned to at least one of the
        // given companies.
        Document matchQuery = new Document("assignedCompanies", in);

        if (name != null && !name.strip().isEmpty()) {
            // Case-insensitive prefix match on the stripped name: "no" finds "North Desk".
            matchQuery = matchQuery.append("agentName", new Document("$regex", "^" + Pattern.quote(name.strip())).append("$options", "i"));
        }

        Document match = new Document("$match", matchQuery);
        aggregate.add(match);

        aggregate.addAll(aggregateDocs());

        ArrayList<SalesAgent> list = new ArrayList<>();

        Consumer<SalesAgent> consumer = agent -> list.add(agent);

        // allowDiskUse lets the sort spill to disk past the server's in-memory stage limit.
        collection.aggregate(aggregate).allowDiskUse(true).forEach(consumer);

        DrasatroPortalApplication.log("Executed aggregate query: " + aggregate, getClass());

        return list;
    }

    public SalesAgent fromID(String id) {
        // Strips surrounding whitespace before parsing, so a padded id is accepted.
        return fromID(new ObjectId(id.strip()));
    }

    public SalesAgent fromID(ObjectId id) {
        MongoCollection<SalesAgent> collection = conn.database().getCollection("sales-agents", SalesAgent.class);

        ArrayList<Document> aggregate = new ArrayList<>();

        // Filtering by _id before the join means only the one agent is joined.
        Document match = new Document("$match", new Document("_id", id));
        aggregate.add(match);

        aggregate.addAll(aggregateDocs());

        DrasatroPortalApplication.log("Executed aggregate query: " + aggregate, getClass());
        // Null when no agent has the id.
        return collection.aggregate(aggregate).allowDiskUse(true).first();
    }

    @Override
    public void close() throws Exception {
        if (conn != null) {
            conn.close();
        }
    }
}

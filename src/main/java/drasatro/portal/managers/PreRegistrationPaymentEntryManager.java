/*
 * Stores, edits, deletes and looks up pre-registration payment entries in the
 * pre-registration-accounts-entries collection, through a PortalDatabaseConnection that close()
 * also closes. Reads go through an aggregation pipeline. aggregateDocs joins each entry to its
 * sales entry and, inside that, to the company, building and flat, then sets several nested fields
 * to null. The list query puts its filter and sort after those joins because it filters on joined
 * fields, while the lookup by id filters first. Every write and read is logged through the
 * application logger.
 */
package drasatro.portal.managers;

import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.PreRegistrationPaymentEntry;

public class PreRegistrationPaymentEntryManager implements AutoCloseable, QueryAggregateWrapper {
    /**
     * Used by every method. It is created by the no-argument constructor or supplied by the
     * caller, and close() closes it either way.
     */
    private PortalDatabaseConnection conn = null;

    public PreRegistrationPaymentEntryManager() {
        conn = new PortalDatabaseConnection();
    }

    /**
     * The manager takes over the given connection: close() closes it too. A caller that shares one
     * connection across managers must not close this manager while the others still need it.
     */
    public PreRegistrationPaymentEntryManager(PortalDatabaseConnection conn) {
        this.conn = conn;
    }

    public void addPreRegistrationPaymentEntry(PreRegistrationPaymentEntry entry) {
        MongoCollection<PreRegistrationPaymentEntry> collection = conn.database().getCollection("pre-registration-accounts-entries", PreRegistrationPaymentEntry.class);
        collection.insertOne(entry);

        DrasatroPortalApplication.log("Added pre registration payment entry document: " + entry, getClass());
    }

    public void editPreRegistrationPaymentEntry(PreRegistrationPaymentEntry entry) {
        // Clears the joined sales entry on the caller's own object before replacing, so the copy
        // filled in by the lookup stages is not written into the stored entry. The link itself
        // stays in salesEntryID.
        entry.setSalesEntryObject(null);

        MongoCollection<PreRegistrationPaymentEntry> collection = conn.database().getCollection("pre-registration-accounts-entries", PreRegistrationPaymentEntry.class);
        Document where = new Document("_id", entry.getId());
        // Replaces the whole document matched by _id. No upsert is requested, so an id with no
        // stored document writes nothing.
        collection.replaceOne(where, entry);

        DrasatroPortalApplication.log("Replaced pre registration payment entry document with where criteria: " + where + " with data: " + entry, getClass());
    }

    public void deletePreRegistrationPaymentEntry(String id) {
        // new ObjectId throws IllegalArgumentException when the string is not a valid ObjectId.
        deletePreRegistrationPaymentEntry(new ObjectId(id));
    }

    public void deletePreRegistrationPaymentEntry(ObjectId id) {
        MongoCollection<PreRegistrationPaymentEntry> collection = conn.database().getCollection("pre-registration-accounts-entries", PreRegistrationPaymentEntry.class);
        Document where = new Document("_id", id);
        collection.deleteOne(where);

        DrasatroPortalApplication.log("Deleted pre registration payment entry document with where criteria: " + where, getClass());
    }

    /**
     * Each filter applies only when given: null or blank strings and null or empty lists add no
     * condition, so passing all nulls returns every entry.
     */
    public List<PreRegistrationPaymentEntry> getPreRegistrationPaymentEntriesList(String flatNo, List<ObjectId> company, List<ObjectId> buildings, String wing, String flatID) {
        MongoCollection<PreRegistrationPaymentEntry> collection = conn.database().getCollection("pre-registration-accounts-entries", PreRegistrationPaymentEntry.class);

        Document query = new Document();
        if (flatNo != null && !flatNo.strip().isEmpty()) {
            // Case-insensitive prefix match on the joined flat number, with Pattern.quote keeping
            // characters such as . or * literal. For example " a1 " strips to a1 and matches both
            // A101 and a12.
            query = query.append("salesEntryObject.flatObject.flatNo", new Document("$regex", "^" + Pattern.quote(flatNo.strip())).append("$options", "i"));
        }

        if (company != null && !company.isEmpty()) {
            BasicDBList companies = new BasicDBList();
            companies.addAll(company);

            // Keeps entries whose sales entry belongs to any one of the given companies.
            query = query.append("salesEntryObject.companyID", new Document("$in", companies));
        }

        if (buildings != null && !buildings.isEmpty()) {
            BasicDBList buildingsList = new BasicDBList();
            buildingsList.addAll(buildings);

            query = query.append("salesEntryObject.buildingID", new Document("$in", buildingsList));
        }

        if (wing != null && !wing.strip().isEmpty()) {
            query = query.append("salesEntryObject.flatObject.wing", wing);
        }

        if (flatID != null && !flatID.strip().isEmpty()) {
            // Throws IllegalArgumentException if flatID is not a valid ObjectId string.
            query = query.append("salesEntryObject.flatID", new ObjectId(flatID));
        }

        Document match = new Document("$match", query);

        Document sort = new Document("salesEntryObject.salesDate", 1)
                .append("salesEntryObject.companyID", 1)
                .append("salesEntryObject.buildingID", 1);
        sort = new Document("$sort", sort);

        // The joins must come before $match, since every filter field lives under
        // salesEntryObject, which exists only after the lookups.
        ArrayList<Document> aggregate = new ArrayList<>();
        aggregate.addAll(aggregateDocs());
        aggregate.add(match);
        aggregate.add(sort);

        ArrayList<PreRegistrationPaymentEntry> list = new ArrayList<>();

        DrasatroPortalApplication.log("Executed aggregate queries: " + aggregate, getClass());
        // allowDiskUse lets the lookups and sort spill to disk instead of failing at the server's
        // in-memory stage limit.
        collection.aggregate(aggregate).allowDiskUse(true).into(list);

        return list;
    }

    public PreRegistrationPaymentEntry fromID(String id) {
        return fromID(new ObjectId(id));
    }

    public PreRegistrationPaymentEntry fromID(ObjectId id) {
        MongoCollection<PreRegistrationPaymentEntry> collection = conn.database().getCollection("pre-registration-accounts-entries", PreRegistrationPaymentEntry.class);

        // Matching by _id first narrows the raw collection to one entry before any join runs.
        Document match = new Document("$match", new Document("_id", id));

        ArrayList<Document> aggregate = new ArrayList<>();
        aggregate.add(match);

        aggregate.addAll(aggregateDocs());

        DrasatroPortalApplication.log("Executed aggregate queries: " + aggregate, getClass());
        // Returns null when no entry has the id.
        return collection.aggregate(aggregate).allowDiskUse(true).first();
    }

    @Override
    public List<Document> aggregateDocs() {
        Document doc1, doc2, doc3, doc4, doc5, doc6, doc7, doc8, doc9, doc10, doc11, doc12, doc13, doc14;

        // Joins the sales entry by salesEntryID; $lookup always yields an array, here of zero or
        // one element since _id is unique.
        doc1 = new Document("$lookup",
                new Document("from", "sales-entries")
                        .append("localField", "salesEntryID")
                        .append("foreignField", "_id")
                        .append("as", "salesEntryObject"));

        // Turns that array into an embedded document so later stages can address
        // salesEntryObject.* paths. preserveNullAndEmptyArrays keeps entries with no matching
        // sales entry instead of dropping them.
        doc2 = new Document("$unwind", new Document("path", "$salesEntryObject").append("preserveNullAndEmptyArrays", true));

        // Puts null in the sales entry's buyers field, so returned entries carry no buyers.
        doc3 = new Document("$set", new Document("salesEntryObject.buyers", null));

        doc4 = new Document("$lookup",
                new Document("from", "companies")
                        .append("localField", "salesEntryObject.companyID")
                        .append("foreignField", "_id")
                        .append("as", "salesEntryObject.companyObject"));

        // The company, building and flat unwinds also keep entries whose ids match nothing.
        doc5 = new Document("$unwind", new Document("path", "$salesEntryObject.companyObject").append("preserveNullAndEmptyArrays", true));

        doc6 = new Document("$lookup",
                new Document("from", "buildings")
                        .append("localField", "salesEntryObject.buildingID")
                        .append("foreignField", "_id")
                        .append("as", "salesEntryObject.buildingObject"));

        doc7 = new Document("$unwind", new Document("path", "$salesEntryObject.buildingObject").append("preserveNullAndEmptyArrays", true));
        // These $set stages put null in nested fields of the joined building and sales entry, so
        // only the objects joined by this pipeline come back filled.
        doc8 = new Document("$set", new Document("salesEntryObject.buildingObject.companyObject", null));
        doc9 = new Document("$set", new Document("salesEntryObject.approvedByUser", null));

        doc10 = new Document("$lookup",
                new Document("from", "flats")
                        .append("localField", "salesEntryObject.flatID")
                        .append("foreignField", "_id")
                        .append("as", "salesEntryObject.flatObject"));

        doc11 = new Document("$unwind", new Document("path", "$salesEntryObject.flatObject").append("preserveNullAndEmptyArrays", true));
        // The same clearing applies to the flat's own nested type, company and building fields.
        doc12 = new Document("$set", new Document("salesEntryObject.flatObject.flatTypeObject", null));
        doc13 = new Document("$set", new Document("salesEntryObject.flatObject.companyObject", null));
        doc14 = new Document("$set", new Document("salesEntryObject.flatObject.buildingObject", null));

        return List.of(doc1, doc2, doc3, doc4, doc5, doc6, doc7, doc8, doc9, doc10, doc11, doc12, doc13, doc14);
    }

    @Override
    public void close() throws Exception {
        // conn is null only when null was passed to the second constructor.
        if (conn != null) {
            conn.close();
        }
    }
}

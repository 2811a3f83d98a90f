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
import drasatro.portal.entities.Building;
import drasatro.portal.entities.Flat;
import drasatro.portal.entities.SalesEntry;

/**
 * Buildings are scoped by companyID, and a name may appear only once per company, compared
 * case-insensitively.
 */
public class BuildingManager implements AutoCloseable, QueryAggregateWrapper{
	private PortalDatabaseConnection conn = null;

	public BuildingManager() {
		this.conn = new PortalDatabaseConnection();
	}
	
	/**
	 * close() also closes a connection passed in here, so a caller sharing it must not reuse it
	 * after closing this manager.
	 */
	public BuildingManager(PortalDatabaseConnection conn) {
		this.conn = conn;
	}
	
	/**
	 * Matches the whole stripped name, case-insensitively, with regex characters escaped. "Tower
	 * A" matches a stored "tower a" but not "Tower AB".
	 */
	private boolean buildingExistsForAdd(Building building) {
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		//check if a building with this name for this company already exists
		Document query = new Document("buildingName",new Document("$regex","^"+Pattern.quote(building.getBuildingName().strip())+"$").append("$options", "i"));
		query = query.append("companyID",building.getCompanyID());
		DrasatroPortalApplication.log("Executed query: "+query.toJson(),getClass());
		return collection.countDocuments(query)>0;
	}
	
	/**
	 * True only when another building of the same company already has this name. The building's
	 * own document does not count, and only the first match is inspected.
	 */
	private boolean buildingExistsForEdit(Building building) {
		//Check if the building name exists and is similar to the current building, irrespective of case
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		//check if a building with this name for this company already exists
		Document query = new Document("buildingName",new Document("$regex","^"+Pattern.quote(building.getBuildingName().strip())+"$").append("$options", "i"));
		query = query.append("companyID",building.getCompanyID());
		
		Building existingBuilding = collection.find(query).first();
		DrasatroPortalApplication.log("Executed query: "+query.toJson(),getClass());
		if(existingBuilding!=null) {
			//a building that matches the name ignoring case exists
			//next we check if the building id for that building is the same as the building id for building we are editing
			//if this building id is different, means we are trying to change the name of an already existing building and there is only 1 building per company with that name
			//if the building ids are the same it means we are editing the name back to that forementioned building and its ok
			ObjectId existingBuildingID = existingBuilding.getId();
			// Equal ids mean the name belongs to the building being edited, which is allowed.
			return !existingBuildingID.equals(building.getId());
		}
		//no building exists with that name
		return false;
	}
	
	/**
	 * Throws RuntimeException and inserts nothing when the name is already taken in this company.
	 */
	public void addBuilding(Building building) {
		if(buildingExistsForAdd(building)) {
			throw new RuntimeException("Building \""+building.getBuildingName()+"\" for this company already exists");
		}
		
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		
		collection.insertOne(building);
		DrasatroPortalApplication.log("Added building document: "+building,getClass());
	}
	
	public void editBuilding(Building building) {
		if(buildingExistsForEdit(building)) {
			throw new RuntimeException("Building \""+building.getBuildingName()+"\" for this company already exists");
		}
		
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		
		Document where = new Document("_id",building.getId());
		
		// Replaces the whole document by _id. When no document has that id, nothing is written and
		// no error is raised.
		collection.replaceOne(where, building);
		
		DrasatroPortalApplication.log("Edited building document with where criteria: "+where.toJson()+" with data: "+building,getClass());
	}
	
	public void deleteBuilding(String id) {
		// ObjectId parsing throws IllegalArgumentException for a string that is not a valid
		// 24-hex-digit id.
		deleteBuilding(new ObjectId(id));
	}
	
	/**
	 * Deletes a building and all the flats and all the sales entries associated with that building
	 * @param id
	 */
	public void deleteBuilding(ObjectId id) {
		//delete all sales entries for this buildings id
		MongoCollection<SalesEntry> salesEntriesCollection = conn.database().getCollection("sales-entries",SalesEntry.class);
		// Children are removed first and the building last, with no transaction. A failure
		// part-way leaves the earlier deletions in place while the building still exists, so the
		// delete can be run again.
		Document where = new Document("buildingID",id);
		salesEntriesCollection.deleteMany(where);
		DrasatroPortalApplication.log("Deleted sales entries document with where criteria: "+where.toJson(),getClass());
		
		
		MongoCollection<Flat> flatsCollection = conn.database().getCollection("flats", Flat.class);
		where = null;
		where = new Document("buildingID",id);
		flatsCollection.deleteMany(where);
		DrasatroPortalApplication.log("Deleted flats document with where criteria: "+where.toJson(),getClass());
		
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		where = null;
		where = new Document("_id", id);
		collection.deleteOne(where);
		DrasatroPortalApplication.log("Deleted building document with where criteria: "+where.toJson(),getClass());
		
		//TODO Delete all such ID's from payments received entries?
	}
	
	@Override
	public List<Document> aggregateDocs() {
		Document companyLookupDocumentQuery = new Document("from","companies")
		.append("localField", "companyID")
		.append("foreignField", "_id")
		.append("as", "companyObject");
		Document companyLookup = new Document("$lookup",companyLookupDocumentQuery);
		
		// Buildings whose companyID matches no company are kept, just without companyObject.
		Document unwind = new Document("$unwind",new Document("path","$companyObject").append("preserveNullAndEmptyArrays",true));
		return List.of(companyLookup,unwind);
	}
	
	public List<Building> getBuildingsList(String name, List<ObjectId> companies) {
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		ArrayList<Document> aggregates = new ArrayList<>();
		
		// Results are ordered by companyID, then buildingName. The later $match only drops
		// documents and keeps this order.
		Document sort = new Document("$sort",new Document("companyID",1).append("buildingName", 1));
		aggregates.add(sort);
		
		BasicDBList inCompaniesList = new BasicDBList();
		// companies must not be null. An empty list makes $in match nothing, so the result is
		// empty.
		for(ObjectId companyID : companies) {
			inCompaniesList.add(companyID);
		}
		
		Document inList = new Document("$in",inCompaniesList);
		
		Document matchQuery = new Document("companyID",inList);
		
		// A null or blank name means no name filter. Otherwise "tow" matches both "Tower A" and
		// "TOWNSHIP".
		if(name!=null && !name.strip().isEmpty()) {
			//the search term is escaped so it is matched literally as a case insensitive prefix
			matchQuery = matchQuery.append("buildingName", new Document("$regex","^"+Pattern.quote(name.strip())).append("$options", "i"));
		}
		
		Document match = new Document("$match",matchQuery);
		aggregates.add(match);
		
		aggregates.addAll(this.aggregateDocs());
		
		ArrayList<Building> list = new ArrayList<Building>();
		
		Consumer<Building> consumer = (building) -> {
			list.add(building);
		};
		
		collection.aggregate(aggregates).allowDiskUse(true).forEach(consumer);
		
		DrasatroPortalApplication.log("Executed aggregate queries: "+aggregates,getClass());
		return list;
	}
	
	public Building fromID(String id) {
		return fromID(new ObjectId(id));
	}
	
	public Building fromID(ObjectId id) {
		MongoCollection<Building> collection = conn.database().getCollection("buildings", Building.class);
		
		ArrayList<Document> aggregate = new ArrayList<>();
		
		// Returns null when no building has this id.
		Document match = new Document("$match",new Document("_id",id));
		aggregate.add(match);
		
		aggregate.addAll(this.aggregateDocs());
		
		DrasatroPortalApplication.log("Executed aggregate queries: "+aggregate,getClass());
		return collection.aggregate(aggregate).allowDiskUse(true).first();
	}
	
	public List<String> getWingsListForBuilding(String id){
		return getWingsListForBuilding(new ObjectId(id));
	}
	
	public List<String> getWingsListForBuilding(ObjectId id){
		//The flats collection already stores the wing of each flat. We collect the distinct wings of the flats for the building id and return the list of wings.
		MongoCollection<Flat> collection = conn.database().getCollection("flats", Flat.class);
		Document query = new Document("buildingID",id);
		ArrayList<String> wings = new ArrayList<String>();
		// Wings are stripped and upper-cased, and null or blank ones are skipped, so " a", "A" and
		// "a " give the single entry "A".
		Consumer<Flat> consumer = (flat) -> {
			String wing = flat.getWing();
			if(wing!=null && !wing.strip().isEmpty()) {
				wing = wing.strip().toUpperCase();
				if(!wings.contains(wing)) {
					wings.add(wing);
				}
			}
		};
		collection.find(query).forEach(consumer);
		// Sorts alphabetically. All entries are upper case at this point.
		wings.sort((string1,string2)->string1.compareToIgnoreCase(string2));
		return wings;
	}
	
	@Override
	public void close() throws Exception {
		if(conn!=null) {
			conn.close();
		}
		
	}
	
}

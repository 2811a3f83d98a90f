/*
 * Package-private helpers behind the flat pages. flatsListJSON works out building and company
 * filters from its arguments or the session user, fetches flats through FlatManager and turns each
 * one into an HTML-encoded row with an edit/delete dropdown, returned as a JSON array. saveFlat
 * and deleteFlat wrap FlatManager writes and report either success or the caught error message.
 * The two buildBuildingAndFlatsDetailsJS methods read buildings, their distinct wings and their
 * flats directly from MongoDB over one connection per call, and return a JavaScript statement that
 * assigns the result.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.client.MongoCollection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.Building;
import drasatro.portal.entities.Flat;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.FlatManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

class FlatControllerUtility {
	@SuppressWarnings("unused")
	private static class FlatsListResponse {
		/**
		 * Every field is a String, so floor and carpet area are formatted before they are stored.
		 */
		private String flatNo = null,building = null,wing = null,floor = null,flatType = null,carpetArea = null,
				company = null, menu = null;
	}
	protected FlatControllerUtility(){}
	/**
	 * An empty or blank no, building or company does not narrow the filter on that value. The
	 * session must hold a "user" attribute, because its companies are read unconditionally.
	 */
	String flatsListJSON(String no,String building,String company,HttpSession session) throws Exception {
		try (FlatManager manager = new FlatManager()){
			User user = (User)session.getAttribute("user");
			List<ObjectId> userCompanies = user.getUserCompanies();
			final List<ObjectId> buildingsFilter = new ArrayList<ObjectId>(),companiesFilter = new ArrayList<ObjectId>();
			// A non-blank building id restricts the flats to that one building. new ObjectId
			// throws IllegalArgumentException when the string is not a valid hex id. Without an
			// id, the filter becomes every building that BuildingManager returns for the user's
			// companies.
			if (building != null && !building.strip().isEmpty())
				buildingsFilter.add(new ObjectId(building));
			else
				try (BuildingManager buildingManager = new BuildingManager()){
					List<Building> buildingsList = buildingManager.getBuildingsList(null, userCompanies);
					if (buildingsList != null && !buildingsList.isEmpty())
						for (final Building b : buildingsList)
							buildingsFilter.add(b.getId());
				}
			// The company filter works the same way: an explicit id wins, and otherwise all of the
			// user's companies are used. If the user has no companies, the list stays empty.
			if (company != null && !company.strip().isEmpty())
				companiesFilter.add(new ObjectId(company));
			else if (userCompanies != null && !userCompanies.isEmpty())
				companiesFilter.addAll(userCompanies);
			List<Flat> flatsList = manager.getFlatsList(no,buildingsFilter,companiesFilter);
			if (flatsList != null && !flatsList.isEmpty()) {
				ArrayList<FlatsListResponse> list = new ArrayList<FlatsListResponse>();
				for (final Flat flat : flatsList) {
					String id = flat.getId().toHexString(),flatNo = flat.getFlatNo(),
							buildingName = flat.getBuildingObject().getBuildingName(),
							wing = flat.getWing(),
							floor = flat.getFloor() > 0 ? Integer.valueOf(flat.getFloor()).toString() : "Ground",
							carpetArea = Integer.valueOf(flat.getCarpetArea()).toString(),
							companyName = flat.getCompanyObject().getCompanyName(),
							flatType = flat.getFlatTypeObject().getFlatTypeName();
					// The menu type carries the flat's hex id, so each row gets a distinct menu
					// type.
					ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down").withMenuType("flats-menu-" + id);
					// The edit and delete entries both carry data-flat-id. Only delete also
					// carries data-flat-name, alongside a data-menu-type value that tells the two
					// actions apart.
					ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit Flat \"" + flatNo + "\"").setAttribute("data-flat-id", id).setAttribute("data-menu-type", "edit-flat"),
							deleteEntry = new ListDropdownMenuEntry("Delete Flat \"" + flatNo + "\"").setAttribute("data-flat-id", id).setAttribute("data-flat-name", flatNo).setAttribute("data-menu-type", "delete-flat");
					menu = menu.withEntries(List.of(editEntry,deleteEntry));					
					
					FlatsListResponse response = new FlatsListResponse();
					// Text taken from stored data is HTML-encoded. Floor, carpet area and the
					// built menu markup are stored as they are.
					response.building = DrasatroPortalApplication.htmlEncode(buildingName);
					response.carpetArea = carpetArea;
					response.company = DrasatroPortalApplication.htmlEncode(companyName);
					response.flatNo = DrasatroPortalApplication.htmlEncode(flatNo);
					response.floor = floor;
					response.flatType = DrasatroPortalApplication.htmlEncode(flatType);
					response.menu = menu.build();
					response.wing = DrasatroPortalApplication.htmlEncode(wing);
					
					list.add(response);
				}
				return DrasatroPortalApplication.streamedJsonFromList(list,FlatsListResponse.class);
			} else {
				// When nothing matches, the method still returns a valid empty JSON array.
				return "[]";
			}
		}
	}
	ModelAndView saveFlat(HttpServletRequest request) {
		ModelAndView view = new ModelAndView("save-flat");
		try (FlatManager manager = new FlatManager()) {
			String mode = request.getParameter("mode");
			// A missing or blank mode defaults to "A", which adds the flat. Any other value, such
			// as "E", edits it instead.
			if (mode == null || mode.strip().isEmpty()) mode = "A";
			Flat flat = new Flat().fromRequest(request);
			if (mode.strip().equalsIgnoreCase("A")) {
				manager.addFlat(flat);
			} else {
				manager.editFlat(flat);
			}
			view.addObject("flatNo",flat.getFlatNo());
		} catch (Throwable t) {
			view.addObject("error", t.getMessage());
		}
		return view;
	}
	String deleteFlat(final String id) {
		HashMap<String,String> map = new HashMap<String,String>();
		try (FlatManager manager = new FlatManager()){
			// The flat is looked up before it is deleted. This rejects unknown ids and lets the
			// success message use the flat number, which is no longer available afterwards.
			Flat flat = manager.fromID(id);
			if (flat == null) throw new RuntimeException("Invalid flat id: " + id);
			manager.deleteFlat(id);
			String msg = "Flat \"" + flat.getFlatNo() + "\" deleted successfully";
			map.put("result", msg);
		} catch (Throwable t) {
			String msg = t.getMessage();
			// A null or blank exception message is replaced, so the "error" key always has text.
			if (msg == null || msg.strip().isEmpty()) msg = "Unspecified Error";
			map.put("error", msg);
		}
		Gson gson = DrasatroPortalApplication.defaultGson();
		// The response is a JSON object with exactly one key, either "result" or "error".
		return gson.toJson(map);
	}
	/*
	 * API resource models for building and flats list.
	 */
	private static class FlatWrapper {
		/**
		 * These fields go to the client as they are, with no HTML encoding, unlike the list rows.
		 */
		private String id = null,flatNo = null,wing = null;
		private int floor = 0,carpetArea = 0;
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (obj == this) return true;
			if (obj instanceof FlatWrapper) {
				FlatWrapper wrapper = (FlatWrapper)obj;
				return wrapper.id.strip().equalsIgnoreCase(this.id.strip());
			}
			return false;
		}
	}
	private static class BuildingWrapper {
		private String id = null,name = null;
		private List<String> wings = null;
		private int totalFloors = 0;
		/**
		 * These are the flats belonging to this building. Depending on the caller, the list either
		 * leaves out flats that have a sales entry or includes all of them.
		 */
		private List<FlatWrapper> flats = null;
	}
	private static class FlatsApiListResponse {
		private List<BuildingWrapper> buildings = null;
	}
	/**
	 * The output is a JavaScript statement assigning the global GLOBAL_BUILDING_DETAILS.
	 * serializeNulls keeps fields that are null, such as a flat with no wing, as explicit null
	 * keys.
	 */
	String buildBuildingAndFlatsDetailsJS() throws Exception {
		FlatsApiListResponse response = new FlatsApiListResponse();
		response.buildings = buildBuildingWrappers();
		
		StringBuffer buffer = new StringBuffer("var GLOBAL_BUILDING_DETAILS = ");
		buffer.append(
				new GsonBuilder()
				.serializeNulls()
				.create()
				.toJson(response)
				)
				.append(" ;");
		return buffer.toString();
	}
	/**
	 * Same output as buildBuildingAndFlatsDetailsJS, except every flat is listed whether or not it
	 * has a sales entry.
	 */
	String buildBuildingAndFlatsDetailsJSFull() throws Exception {
		FlatsApiListResponse response = new FlatsApiListResponse();
		response.buildings = buildBuildingWrappersFull();
		
		StringBuffer buffer = new StringBuffer("var GLOBAL_BUILDING_DETAILS = ");
		buffer.append(
				new GsonBuilder()
				.serializeNulls()
				.create()
				.toJson(response)
				)
				.append(" ;");
		return buffer.toString();
	}
	/**
	 * Every document in the "buildings" collection is included, with no company filter. The wing
	 * and flat lookups reuse this connection, and the eager forEach fills the list before
	 * try-with-resources closes it.
	 */
	private List<BuildingWrapper> buildBuildingWrappers() throws Exception {
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			MongoCollection<Building> buildingCollection = conn
					.database()
					.getCollection("buildings" ,Building.class);
			List<BuildingWrapper> buildingWrappers = new ArrayList<BuildingWrapper>();
			Consumer<Building> buildingLoop = (final Building building) -> {
				try {
					BuildingWrapper buildingWrapper = new BuildingWrapper();
					buildingWrapper.id = building.getId().toHexString();
					buildingWrapper.name = building.getBuildingName();
					buildingWrapper.totalFloors = building.getTotalFloors();
					buildingWrapper.wings = getWingsForBuilding(building.getId(), conn);
					buildingWrapper.flats = getFlatsForBuilding(building.getId(), conn);
					buildingWrappers.add(buildingWrapper);
				} catch (Exception t) {
					// The lambda cannot throw checked exceptions, so each one is rethrown
					// unchecked with only its message. This stops the iteration and leaves the
					// method.
					throw new RuntimeException(t.getMessage());
				}
			};
			buildingCollection.find().forEach(buildingLoop);
			return buildingWrappers;
		}
	}
	/**
	 * Identical to buildBuildingWrappers except that flats come from getFlatsForBuildingFull, so
	 * flats that have sales entries are kept.
	 */
	private List<BuildingWrapper> buildBuildingWrappersFull() throws Exception {
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) {
			MongoCollection<Building> buildingCollection = conn
					.database()
					.getCollection("buildings" ,Building.class);
			List<BuildingWrapper> buildingWrappers = new ArrayList<BuildingWrapper>();
			Consumer<Building> buildingLoop = (final Building building) -> {
				try {
					BuildingWrapper buildingWrapper = new BuildingWrapper();
					buildingWrapper.id = building.getId().toHexString();
					buildingWrapper.name = building.getBuildingName();
					buildingWrapper.totalFloors = building.getTotalFloors();
					buildingWrapper.wings = getWingsForBuilding(building.getId(), conn);
					buildingWrapper.flats = getFlatsForBuildingFull(building.getId(), conn);
					buildingWrappers.add(buildingWrapper);
				} catch (Exception t) {
					throw new RuntimeException(t.getMessage());
				}
			};
			buildingCollection.find().forEach(buildingLoop);
			return buildingWrappers;
		}
	}
	private List<String> getWingsForBuilding(final ObjectId id,PortalDatabaseConnection conn) throws Exception {
		MongoCollection<Flat> collection = conn.database().getCollection("flats",Flat.class);
		Document query = new Document("buildingID",id);
		List<String> list = new ArrayList<String>();
		Consumer<String> wingDistLoop = (final String wing) -> {list.add(wing);};
		// The values are distinct "wing" values among flats whose buildingID matches. A building
		// with no flats yields an empty list.
		collection.distinct("wing",query,String.class).forEach(wingDistLoop);
		DrasatroPortalApplication.log("Executed distinct query: " + query.toJson(), getClass());
		return list;
	}
	private List<String> getFlatsWithSalesEntry(PortalDatabaseConnection conn) throws Exception {
		MongoCollection<SalesEntry> salesEntriesCollection = conn
				.database()
				.getCollection("sales-entries",SalesEntry.class);
		Document projection = new Document("flatID",1);
		List<String> list = new ArrayList<String>();
		Consumer<SalesEntry> saleLoop = (final SalesEntry entry) -> {list.add(entry.getFlatID().toHexString());};
		// The projection limits each fetched document to flatID. Every sales entry contributes its
		// flat's hex id, so a flat with several entries appears more than once, which does not
		// affect the contains check.
		salesEntriesCollection.find().projection(projection).forEach(saleLoop);
		DrasatroPortalApplication.log("Executed query with projection: " + projection, getClass());
		return list;
	}
	private List<FlatWrapper> getFlatsForBuilding(final ObjectId id,PortalDatabaseConnection conn) throws Exception {
		MongoCollection<Flat> collection = conn.database().getCollection("flats",Flat.class);
		Document query = new Document("buildingID",id);
		List<FlatWrapper> list = new ArrayList<FlatWrapper>();
		// The sales-entry ids are fetched on each call, which means once per building.
		List<String> soldFlats = getFlatsWithSalesEntry(conn);
		Consumer<Flat> flatLoop = (final Flat flat) -> {
			// Flats that already have a sales entry are left out
			if (soldFlats.contains(flat.getId().toHexString())) {
				return;
			}
			FlatWrapper flatWrapper = new FlatWrapper();
			flatWrapper.flatNo = flat.getFlatNo();
			flatWrapper.floor = flat.getFloor();
			flatWrapper.id = flat.getId().toHexString();
			flatWrapper.wing = flat.getWing();
			flatWrapper.carpetArea = flat.getCarpetArea();
			list.add(flatWrapper);
		};
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		collection.find(query).forEach(flatLoop);
		return list;
	}
	private List<FlatWrapper> getFlatsForBuildingFull(final ObjectId id,PortalDatabaseConnection conn) throws Exception {
		MongoCollection<Flat> collection = conn.database().getCollection("flats",Flat.class);
		Document query = new Document("buildingID",id);
		List<FlatWrapper> list = new ArrayList<FlatWrapper>();
		Consumer<Flat> flatLoop = (final Flat flat) -> {
			FlatWrapper flatWrapper = new FlatWrapper();
			flatWrapper.flatNo = flat.getFlatNo();
			flatWrapper.floor = flat.getFloor();
			flatWrapper.id = flat.getId().toHexString();
			flatWrapper.wing = flat.getWing();
			flatWrapper.carpetArea = flat.getCarpetArea();
			list.add(flatWrapper);
		};
		DrasatroPortalApplication.log("Executed query: " + query.toJson(), getClass());
		collection.find(query).forEach(flatLoop);
		return list;
	}
}

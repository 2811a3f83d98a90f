/*
 * Builds the responses behind the building screens: a JSON table of buildings with per-row action
 * menus, a form handler that adds or edits a building, a JSON delete result, and a script variable
 * listing every company with its buildings and wings. Each method opens its own managers in
 * try-with-resources, so database handles close at the end of each call. Save and delete catch
 * every failure and report it as an "error" entry. The two list methods let exceptions propagate.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.Building;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.User;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.CompanyManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

class BuildingControllerUtility {

	protected BuildingControllerUtility() {
	}

	/**
	 * A blank company loads buildings for all companies in the session user's list, and a
	 * logged-in user must be present. Otherwise the argument must be a valid hex ObjectId, or the
	 * ObjectId constructor throws. A null or empty result returns "[]" without serializing
	 * anything.
	 */
	String buildingsListJson(String name, String company, HttpSession session) throws Exception {
		try (BuildingManager manager = new BuildingManager()) {
			ArrayList<ObjectId> companiesList = new ArrayList<>();
			if (company == null || company.isEmpty()) {
				User user = (User)session.getAttribute("user");
				companiesList.addAll(user.getUserCompanies());
			} else {
				companiesList.add(new ObjectId(company));
			}
			List<Building> buildingsList = manager.getBuildingsList(name, companiesList);
			if (buildingsList == null || buildingsList.isEmpty()) {
				return "[]";
			}
			ArrayList<BuildingsListResponse> list = new ArrayList<>(buildingsList.size());
			for (Building building : buildingsList) {
				String id = building.getId().toHexString();
				String buildingName = building.getBuildingName();
				String address = building.fullAddress();
				String description = building.getBuildingDescription();
				String floors = Integer.valueOf(building.getTotalFloors()).toString();
				String companyName = building.getCompanyObject().getCompanyName();
				// The menu type is suffixed with the building id, so each row's menu is distinct.
				ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down")
						                                      .withMenuType("buildings-menu-" + id);
				ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit building \"" + buildingName + "\"").setAttribute("data-building-id", id)
						                                                                                             .setAttribute("data-menu-type", "edit-building");
				// Unlike the edit entry, the delete entry also carries the building name as a data
				// attribute.
				ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete building \"" + buildingName + "\"").setAttribute("data-building-id", id)
                                                                                                                          .setAttribute("data-building-name", buildingName)
						                                                                                                  .setAttribute("data-menu-type", "delete-building");
				menu = menu.withEntries(List.of(editEntry, deleteEntry));
				BuildingsListResponse response = new BuildingsListResponse();
				response.address = address;
				response.buildingName = buildingName;
				response.company = companyName;
				response.description = description;
				response.floors = floors;
				// The menu is rendered to a string and stored as a JSON string field, so
				// streamedJsonFromList escapes its markup.
				response.menu = menu.build();
				list.add(response);
			}
			return DrasatroPortalApplication.streamedJsonFromList(list, BuildingsListResponse.class);
		}
	}
	
	ModelAndView saveBuilding(HttpServletRequest request) throws Exception {
		ModelAndView view = new ModelAndView("save-building");
		try(BuildingManager manager = new BuildingManager();) {
			String mode = request.getParameter("mode");
			// A missing or blank mode defaults to "A". Only "A", in any case, adds; every other
			// value edits.
			if (mode == null || mode.strip().isEmpty()) {
				mode = "A";
			}
			String id = request.getParameter("id");
			String buildingName = request.getParameter("buildingName");
			String address1 = request.getParameter("address1");
			String address2 = request.getParameter("address2");
			String address3 = request.getParameter("address3");
			String buildingDescription = request.getParameter("buildingDescription");
			String totalFloors = request.getParameter("totalFloors");
			String companyID = request.getParameter("companyID");
			
			// Blank optional fields become null, so they are stored as absent rather than as
			// whitespace.
			if (address1 != null && address1.strip().isEmpty()) {
				address1 = null;
			}
			if (address2 != null && address2.strip().isEmpty()) {
				address2 = null;
			}
			if (address3 != null && address3.strip().isEmpty()) {
				address3 = null;
			}
			if (buildingDescription != null && buildingDescription.strip().isEmpty()) {
				buildingDescription = null;
			}
			
			// id, buildingName, companyID and totalFloors are required in both modes. A missing
			// one, or a non-numeric floor count such as "abc", throws and ends in the error view
			// below.
			ObjectId buildingID = new ObjectId(id.strip());
			
			Building building = new Building();
			building.setAddress1(address1 != null ? address1.strip() : null);
			building.setAddress2(address2 != null ? address2.strip() : null);
			building.setAddress3(address3 != null ? address3.strip() : null);
			building.setBuildingDescription(buildingDescription != null ? buildingDescription.strip() : null);
			building.setBuildingName(buildingName.strip());
			building.setCompanyID(new ObjectId(companyID));
			building.setId(buildingID);
			building.setTotalFloors(Integer.valueOf(totalFloors.strip()));
			
			if (mode.strip().equalsIgnoreCase("A")) {
				manager.addBuilding(building);
			} else {
				manager.editBuilding(building);
			}
			
			// The name is echoed as submitted, without stripping.
			view.addObject("buildingName", buildingName);
		} catch (Throwable t) {
			view.addObject("error", t.getMessage());
		}
		return view;
	}
	
	String deleteBuilding(String id) {
		HashMap<String, String> map = new HashMap<>();
		try(BuildingManager manager = new BuildingManager();) {
			// The building is loaded before deletion so its name is still available for the
			// success message.
			Building building = manager.fromID(id);
			if (building == null) {
				throw new Exception("Invalid building id: " + id);
			}
			manager.deleteBuilding(id);
			String msg = "Building \"" + building.getBuildingName() + "\" deleted successfully";
			map.put("result", msg);
		} catch (Throwable t) {
			String msg = t.getMessage();
			// A null or blank exception message is replaced, so the JSON always has a readable
			// "error" value.
			if (msg == null || msg.strip().isEmpty()) {
				msg = "Unspecified Error";
			}
			map.put("error", msg);
		}
		Gson gson = DrasatroPortalApplication.defaultGson();
		// The result is exactly one key: "result" on success or "error" on failure.
		return gson.toJson(map);
	}
	
	/**
	 * Queries companies with a null argument, then their buildings per company, then the wings per
	 * building. That makes one wings query per building listed.
	 */
	String buildingsListForCompanies() throws Exception {
		try (CompanyManager manager = new CompanyManager();
			 BuildingManager buildingManager = new BuildingManager();) {
			ArrayList<CompanyWrapper> list = new ArrayList<>();
			List<Company> companies = manager.getCompaniesList(null);
			for (Company company : companies) {
				String companyID = company.getId().toHexString();
				String companyName = company.getCompanyName();
				CompanyWrapper companyWrapper = new CompanyWrapper();
				companyWrapper.id = companyID;
				companyWrapper.name = companyName;
				List<Building> buildings = buildingManager.getBuildingsList(null, List.of(company.getId()));
				ArrayList<BuildingWrapper> buildingsList = new ArrayList<>();
				if (buildings != null && !buildings.isEmpty()) {
					for (Building building : buildings) {
						String buildingID = building.getId().toHexString();
						String buildingName = building.getBuildingName();
						int totalFloors = building.getTotalFloors();
						List<String> wings = buildingManager.getWingsListForBuilding(buildingID);
						BuildingWrapper buildingWrapper = new BuildingWrapper();
						buildingWrapper.id = buildingID;
						buildingWrapper.name = buildingName;
						buildingWrapper.totalFloors = totalFloors;
						buildingWrapper.wings = wings;
						buildingsList.add(buildingWrapper);
					}
				}
				// A company with no buildings still gets an empty list, so its "buildings"
				// serializes as [] rather than null.
				companyWrapper.buildings = buildingsList;
				list.add(companyWrapper);
			}
			BuildingsForCompaniesResponse response = new BuildingsForCompaniesResponse();
			response.companies = list;
			// Emitted as a JavaScript variable assignment for inclusion in a page script
			StringBuffer sb = new StringBuffer("var GLOBAL_BUILDINGS_LIST = ")
					                           .append(new GsonBuilder().serializeNulls().create().toJson(response))
					                           .append(" ;");
			return sb.toString();
		}
	}
	
	/**
	 * Gson reads these private fields by reflection, so each field name becomes the JSON key the
	 * page reads. The outer class assigns the fields directly.
	 */
	private static class BuildingsListResponse {
		private String buildingName = null;
		private String address = null;
		private String description = null;
		private String floors = null;
		private String company = null;
		private String menu = null;
	}
	
	private static class BuildingWrapper {
		private String id = null;
		private String name = null;
		private int totalFloors = 0;
		private List<String> wings = null;
	}
	
	private static class CompanyWrapper {
		private String id = null;
		private String name = null;
		private List<BuildingWrapper> buildings = null;
	}
	
	/**
	 * Wraps the list so the variable holds an object of the form {"companies": [...]} rather than
	 * a bare array.
	 */
	private static class BuildingsForCompaniesResponse {
		private List<CompanyWrapper> companies = null;
	}
	
}

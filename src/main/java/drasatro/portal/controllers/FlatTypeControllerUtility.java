/*
 * Package-private helpers for the flat-type pages. flatTypesListJSON fetches flat types matching a
 * name through FlatTypeManager and returns them as a JSON array of HTML-encoded rows, each with an
 * edit/delete dropdown. saveFlatType adds or edits a flat type depending on the "mode" parameter.
 * deleteFlatType removes one by id and returns a JSON object with either a result or an error.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.FlatType;
import drasatro.portal.managers.FlatTypeManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

class FlatTypeControllerUtility {
	@SuppressWarnings("unused")
	private static class FlatTypesListResponse {
		private String flatTypeID = null;
		private String flatTypeName = null;
		private String totalBedRooms = null;
		private String otherAmenities = null;
		private String flatTypeDescription = null;
		/**
		 * Holds the markup built by ListDropdownMenu.build(). Unlike the other text fields, it is
		 * not HTML-encoded.
		 */
		private String menu = null;
	}
	protected FlatTypeControllerUtility() {
		// Do Nothing
	}
	String flatTypesListJSON(String name) throws Exception {
		try (FlatTypeManager manager = new FlatTypeManager()){
			List<FlatType> listFlatTypes = manager.getFlatTypesList(name);
			if (listFlatTypes != null && !listFlatTypes.isEmpty()) {
				ArrayList<FlatTypesListResponse> list = new ArrayList<FlatTypesListResponse>();
				for (final FlatType flatType : listFlatTypes) {
					FlatTypesListResponse response = new FlatTypesListResponse();
					response.flatTypeDescription = DrasatroPortalApplication.htmlEncode(flatType.getFlatTypeDescription());
					response.flatTypeID = flatType.getId().toHexString();
					response.flatTypeName = DrasatroPortalApplication.htmlEncode(flatType.getFlatTypeName());
					response.otherAmenities = DrasatroPortalApplication.htmlEncode(flatType.getOtherAmenities());
					// The bedroom count is converted to a string, because every field of the row
					// model is a String.
					response.totalBedRooms = Integer.valueOf(flatType.getTotalBedRooms()).toString();
					ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down").withMenuType("flat-types-menu-" + flatType.getId().toHexString());
					ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit Flat Type \"" + flatType.getFlatTypeName() + "\"").setAttribute("data-flat-type-id", flatType.getId().toHexString()).setAttribute("data-menu-type", "edit-flat-type"),
							deleteEntry = new ListDropdownMenuEntry("Delete Flat Type \"" + flatType.getFlatTypeName() + "\"").setAttribute("data-flat-type-id", flatType.getId().toHexString()).setAttribute("data-flat-type-name", flatType.getFlatTypeName()).setAttribute("data-menu-type", "delete-flat-type");
					menu = menu.withEntries(List.of(editEntry,deleteEntry));
					response.menu = menu.build();
					list.add(response);
				}
				return DrasatroPortalApplication.streamedJsonFromList(list,FlatTypesListResponse.class);
			} else {
				// When nothing matches, the method returns a valid empty JSON array.
				return "[]";
			}
		}
	}
	ModelAndView saveFlatType(HttpServletRequest request) throws Exception {
		ModelAndView view = new ModelAndView("save-flat-type");
		try (FlatTypeManager manager = new FlatTypeManager()) {
			String mode = request.getParameter("mode");
			// A missing or blank mode means "A", which adds the flat type. Any other value edits
			// it.
			if (mode == null || mode.strip().isEmpty()) mode = "A";
			FlatType flatType = new FlatType().fromRequest(request);
			if (mode.strip().equalsIgnoreCase("A")) {
				manager.addFlatType(flatType);
			} else {
				manager.editFlatType(flatType);
			}
			view.addObject("flatTypeName",flatType.getFlatTypeName());
		} catch (Throwable t) {
			// Failures are caught here, so the view is always returned, carrying "error" instead
			// of "flatTypeName".
			view.addObject("error", t.getMessage());
		}
		return view;
	}
	String deleteFlatType(String id) {
		HashMap<String,String> map = new HashMap<String,String>();
		try (FlatTypeManager manager = new FlatTypeManager()){
			// The flat type is looked up first, so an unknown id is rejected before any delete and
			// its name can be put in the message.
			FlatType flatType = manager.fromID(id);
			if (flatType == null) throw new Exception("Invalid flat type id: " + id);
			manager.deleteFlatType(id);
			String msg = "Flat Type \"" + flatType.getFlatTypeName() + "\" deleted successfully";
			map.put("result", msg);
		} catch (Throwable t) {
			String msg = t.getMessage();
			// A null or blank message becomes "Unspecified Error", so the JSON always holds
			// exactly one of "result" or "error".
			if (msg == null || msg.strip().isEmpty()) msg = "Unspecified Error";
			map.put("error", msg);
		}
		Gson gson = DrasatroPortalApplication.defaultGson();
		return gson.toJson(map);
	}
	
}

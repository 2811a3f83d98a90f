/*
 * Builds the sales-entry responses for a controller: a JSON list of entries filtered by company,
 * building, wing, date range, agent and approval flags, a view that adds or edits an entry, and a
 * JSON result for deleting one. Each method opens its own SalesEntryManager in try-with-resources,
 * so no manager state is shared between calls. List rows are SalesEntriesListResponse objects
 * whose text fields pass through htmlEncode and whose menu holds the built dropdown. Save and
 * delete catch every Throwable and report its message instead of letting it escape.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.Building;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.SalesEntryManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

public class SalesEntryControllerUtility {

	/**
	 * Protected, so instances come only from this package or from subclasses.
	 */
	protected SalesEntryControllerUtility() {

	}

	/**
	 * Expects a User under the session key "user", and start and end in dd/MM/yyyy form.
	 * Unparsable dates or ids throw out of the method rather than producing an error JSON. Returns
	 * the literal "[]" when nothing matches.
	 */
	String salesEntriesListJson(String no, String company, String building, String wing, String start, String end,
	        String agent, boolean pendingApproval, boolean approved, HttpSession session) throws Exception {

		User user = (User) session.getAttribute("user");

		List<ObjectId> userCompanies = user.getUserCompanies();

		ArrayList<ObjectId> buildingsFilter = new ArrayList<>();
		ArrayList<ObjectId> companiesFilter = new ArrayList<>();

		// An explicit building id narrows the filter to that one building. Otherwise every
		// building returned for the user's companies goes into the filter, which stays empty if
		// none come back.
		if (building != null && !building.strip().isEmpty()) {

			buildingsFilter.add(new ObjectId(building));

		} else {

			try (BuildingManager buildingManager = new BuildingManager()) {

				List<Building> buildingsList = buildingManager.getBuildingsList(null, userCompanies);

				if (buildingsList != null && !buildingsList.isEmpty()) {

					for (Building b : buildingsList) {

						buildingsFilter.add(b.getId());

					}

				}

			}

		}

		// Companies follow the same pattern: the requested company wins, else all of the user's
		// companies are used. A null or empty user company list leaves the filter empty.
		if (company != null && !company.strip().isEmpty()) {

			companiesFilter.add(new ObjectId(company));

		} else if (userCompanies != null && !userCompanies.isEmpty()) {

			companiesFilter.addAll(userCompanies);

		}

		// When no agent is given, a null list is passed. A given agent becomes a one-element list.
		List<ObjectId> salesAgents = (agent != null && !agent.strip().isEmpty()) ? List.of(new ObjectId(agent.strip()))
		        : null;

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		// Wraps the pattern so parsing is case-insensitive. The same formatter later renders each
		// sales date, so list dates also come out as dd/MM/yyyy.
		formatter = new DateTimeFormatterBuilder().parseCaseInsensitive().append(formatter).toFormatter();

		LocalDate startDateValue = LocalDate.parse(start, formatter);
		LocalDate endDateValue = LocalDate.parse(end, formatter);

		// The range is widened to whole days, from 00:00:00 on the start day to 23:59:59 on the
		// end day. A start and end on the same day therefore cover that entire day.
		LocalDateTime startDate = startDateValue.atTime(0, 0, 0);
		LocalDateTime endDate = endDateValue.atTime(23, 59, 59);

		try (SalesEntryManager manager = new SalesEntryManager()) {

			List<SalesEntry> salesEntriesList = manager.getSalesEntriesList(no, companiesFilter, buildingsFilter, wing,
			        startDate, endDate, salesAgents, pendingApproval, approved);

			if (salesEntriesList == null || salesEntriesList.isEmpty()) {

				return "[]";

			}

			ArrayList<SalesEntriesListResponse> list = new ArrayList<>();

			// Amounts are rendered as currency for an English (India) locale. The formatter is
			// built once, outside the loop.
			NumberFormat numberFormat = DecimalFormat
			        .getCurrencyInstance(new Locale.Builder().setLanguage("en").setRegion("IN").build());

			for (SalesEntry entry : salesEntriesList) {

				String id = entry.getId().toHexString();
				String date = formatter.format(entry.getSalesDate());
				String buyer = entry.buyerNames();
				// Produces text such as "Flat No: 101, Wing A , " followed by the building name.
				String flatDetails = "Flat No: " + entry.getFlatObject().getFlatNo();
				flatDetails += ", Wing " + entry.getFlatObject().getWing();
				flatDetails += " , " + entry.getBuildingObject().getBuildingName();
				String amount = numberFormat.format(entry.getTotalAmount());
				String bookingAmount = numberFormat.format(entry.getBookingAmount());

				// Each row gets its own menu type, "entries-menu-" plus the entry's hex id. The
				// edit and delete items both carry that id in data-entry-id, and the delete item
				// also carries the flat number as data-entry-name.
				ListDropdownMenu menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down")
				        .withMenuType("entries-menu-" + id);

				ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit Sales Entry")
				        .setAttribute("data-entry-id", id).setAttribute("data-menu-type", "edit-entry");

				ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete Sales Entry")
				        .setAttribute("data-entry-id", id)
				        .setAttribute("data-entry-name", entry.getFlatObject().getFlatNo())
				        .setAttribute("data-menu-type", "delete-entry");

				menu = menu.withEntries(List.of(editEntry, deleteEntry));

				// Every text field goes through htmlEncode. The menu is stored as built, without
				// that step.
				SalesEntriesListResponse response = new SalesEntriesListResponse();
				response.bookingAmount = DrasatroPortalApplication.htmlEncode(bookingAmount);
				response.amount = DrasatroPortalApplication.htmlEncode(amount);
				response.buyer = DrasatroPortalApplication.htmlEncode(buyer);
				response.date = DrasatroPortalApplication.htmlEncode(date);
				response.flatDetails = DrasatroPortalApplication.htmlEncode(flatDetails);
				response.menu = menu.build();

				list.add(response);

			}

			return DrasatroPortalApplication.streamedJsonFromList(list, SalesEntriesListResponse.class);

		}

	}

	/**
	 * Mode defaults to "A" when it is missing or blank. After stripping, "A" in any case adds and
	 * every other value edits, so " a " adds and "E" edits. The entry itself is read from the
	 * request by SalesEntry.fromRequest. On success the view gets an empty "entry" object; on any
	 * failure it gets an "error" object holding the throwable's message, which may be null.
	 */
	ModelAndView saveSalesEntry(HttpServletRequest request) {

		var view = new ModelAndView("save-sales-entry");

		try (SalesEntryManager manager = new SalesEntryManager()) {

			String mode = request.getParameter("mode");

			if (mode == null || mode.strip().isEmpty()) {

				mode = "A";

			}

			SalesEntry entry = new SalesEntry().fromRequest(request);

			if (mode.strip().equalsIgnoreCase("A")) {

				manager.addSalesEntry(entry);

			} else {

				manager.editSalesEntry(entry);

			}

			view.addObject("entry", "");

		} catch (Throwable t) {

			view.addObject("error", t.getMessage());

		}

		return view;

	}

	/**
	 * Looks the entry up first, so an unknown id produces an "Invalid entry id" error and the
	 * success message can name the flat number. Returns a JSON object with a single "result" or
	 * "error" key. A null or blank failure message becomes "Unspecified Error".
	 */
	String deleteSalesEntry(String id) {

		var map = new HashMap<String, String>();

		try (SalesEntryManager manager = new SalesEntryManager()) {

			SalesEntry entry = manager.fromID(id);

			if (entry == null) {

				throw new Exception("Invalid entry id: " + id);

			}

			manager.deleteSalesEntry(id);

			String msg = "Sales entry for flat no \"" + entry.getFlatObject().getFlatNo() + "\" deleted successfully";

			map.put("result", msg);

		} catch (Throwable t) {

			String msg = t.getMessage();

			if (msg == null || msg.strip().isEmpty()) {

				msg = "Unspecified Error";

			}

			map.put("error", msg);

		}

		Gson gson = DrasatroPortalApplication.defaultGson();

		return gson.toJson(map);

	}

	/**
	 * Row shape handed to streamedJsonFromList. Every field starts null and is filled in
	 * salesEntriesListJson.
	 */
	private static class SalesEntriesListResponse {

		private String date = null;
		private String buyer = null;
		private String flatDetails = null;
		private String amount = null;
		private String bookingAmount = null;
		private String menu = null;

	}

}

/*
 * Builds the data behind the buyer payments received screens. It produces a script variable
 * holding the session user's companies, each with its buildings, wings and flats from approved
 * sales, and a JSON list of payment rows filtered by company, building, wing, flat and date range.
 * It also handles saving an entry, deleting an entry and returning a flat's balance as of a given
 * time. The company tree is built by walking companies, then the buildings of each company, then
 * the approved sales of each building, with one database connection reused for all of those
 * lookups. Save, delete and balance catch every Throwable and report its message instead of
 * propagating it.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.client.MongoCollection;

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
import java.util.Map;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.Building;
import drasatro.portal.entities.BuyerPaymentReceivedEntry;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.BuyerPaymentsReceivedEntryManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

@SuppressWarnings("deprecation")
class BuyerPaymentsReceivedEntryControllerUtility 
{	
	protected BuyerPaymentsReceivedEntryControllerUtility() 
	{ }
	
	/**
	 * Fields here and in the other wrappers are written in this class but read only through Gson
	 * serialization, which the compiler counts as unused.
	 */
	@SuppressWarnings("unused")
	private static class CompanyWrapper 
	{ 
		private String companyID = null; 
		private String companyName = null; 
		private List<BuildingWrapper> buildings = null; 
	}
	
	@SuppressWarnings("unused")
	private static class BuildingWrapper 
	{ 
		private String buildingID = null; 
		private String buildingName = null; 
		/**
		 * Holds the distinct wing values in first-seen order, filled as a side effect of
		 * buildFlatWrappers while it reads the sales.
		 */
		private List<String> wings = null; 
		private List<FlatWrapper> flats = null; 
	}

	@SuppressWarnings("unused")
	private static class FlatWrapper 
	{ 
		private String flatID = null; 
		private String flatNo = null; 
		private String wing = null; 
		private int totalAmount = 0; 
	}
	
	/**
	 * Requires a User stored under the "user" session attribute. The JSON is prefixed with a
	 * variable assignment so the whole string can be inlined into a script, e.g. a user with one
	 * company that has no buildings gives var GLOBAL_SALES_ENTRY_COMPANIES =
	 * [{"companyID":"...","companyName":"...","buildings":[]}].
	 */
	String companiesBuildingsAndFlatsListJson(HttpSession session) throws Exception 
	{
		User user = (User) session.getAttribute("user");
		
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection()) 
		{
			List<CompanyWrapper> list = new ArrayList<>();
			
			List<Company> userCompanies = user.getCompanyObjects();
			for (Company company : userCompanies) 
			{
				String companyID = company.getId().toHexString();
				String companyName = company.getCompanyName();
				
				CompanyWrapper companyWrapper = new CompanyWrapper();
				companyWrapper.companyID = companyID;
				companyWrapper.companyName = companyName;
				companyWrapper.buildings = this.buildBuildingWrappers(company.getId(), conn);
				
				list.add(companyWrapper);
			}
			
			// serializeNulls keeps null fields, such as a flat with no wing, as explicit null
			// keys, so the client sees every property on every object.
			String json = new GsonBuilder().serializeNulls().create().toJson(list);
			return "var GLOBAL_SALES_ENTRY_COMPANIES = " + json;
		}
	}

	/**
	 * Passes null as the first filter and a one-company list to getBuildingsList. A null or empty
	 * result yields an empty list rather than null, so the JSON shows [] for that company.
	 */
	private List<BuildingWrapper> buildBuildingWrappers(ObjectId company, PortalDatabaseConnection conn) throws Exception 
	{
		BuildingManager manager = new BuildingManager(conn);

		List<Building> buildings = manager.getBuildingsList(null, List.of(company));
		List<BuildingWrapper> list = new ArrayList<>();
		
		if (buildings != null && !buildings.isEmpty()) 
		{
			for (Building building : buildings) 
			{
				String buildingID = building.getId().toHexString();
				String buildingName = building.getBuildingName();
				
				BuildingWrapper wrapper = new BuildingWrapper();
				wrapper.buildingID = buildingID;
				wrapper.buildingName = buildingName;
				
				// buildFlatWrappers fills this list while reading the same sales query that
				// produces the flats, so the wings always match the flats listed.
				List<String> wings = new ArrayList<>();
				wrapper.flats = this.buildFlatWrappers(building.getId(), conn, wings);
				
				wrapper.wings = wings;
				list.add(wrapper);
			}
		}
		
		return list;
	}

	private List<FlatWrapper> buildFlatWrappers(ObjectId building, PortalDatabaseConnection conn, List<String> wingsList) throws Exception 
	{
		// Reads the salesEntriesView collection for approved sales of this building only. Each
		// matching sale becomes one flat wrapper.
		MongoCollection<SalesEntry> collection = conn.database().getCollection("salesEntriesView", SalesEntry.class);
		Document query = new Document("buildingID", building).append("approved", true);
		
		List<FlatWrapper> list = new ArrayList<>();
		Consumer<SalesEntry> consumer = entry -> 
		{
			String flatID = entry.getFlatID().toHexString();
			String flatNo = entry.getFlatObject().getFlatNo();
			// The cast drops any fractional part, e.g. 2500000.75 becomes 2500000.
			int totalAmount = (int) entry.getTotalAmount();
			String wing = entry.getFlatObject().getWing();
			
			FlatWrapper wrapper = new FlatWrapper();
			wrapper.flatID = flatID;
			wrapper.flatNo = flatNo;
			wrapper.totalAmount = totalAmount;
			wrapper.wing = wing;
			
			// The contains check keeps the wings distinct; a null wing is added once, like any
			// other value.
			if (!wingsList.contains(wing)) 
				wingsList.add(wing);
			
			list.add(wrapper);
		};
		
		collection.find(query).forEach(consumer);
		
		DrasatroPortalApplication.log("Executed query: " + query, this.getClass());
		
		return list;
	}	

	@SuppressWarnings("unused")
	private static class BuyerPaymentReceivedEntryListResponse
	{
		private String company = null;
		private String building = null;
		private String wing = null;
		private String flat = null;
		private String paymentDate = null;
		private String paymentAmount = null;
		private String menu = null;
	}

	/**
	 * A blank company falls back to all of the user's companies, and a blank building expands to
	 * every building of those companies. Start and end are parsed as dd/MM/yyyy, and a blank one
	 * leaves that bound null. Returns "[]" when nothing matches.
	 */
	String buyerPaymentsReceivedEntriesListJson(String company, String building, String wing, String flat, String start, String end, HttpSession session) throws Exception
	{
		try (PortalDatabaseConnection conn = new PortalDatabaseConnection(); BuildingManager buildingManager = new BuildingManager(conn))
		{
			BuyerPaymentsReceivedEntryManager manager = new BuyerPaymentsReceivedEntryManager(conn);
			// Both managers share conn. Resources close in reverse order: this manager first, then
			// buildingManager, then the connection.
			try (manager)
			{
				User user = (User) session.getAttribute("user");
				
				List<ObjectId> companies = new ArrayList<>();
				List<ObjectId> buildings = new ArrayList<>();
				
				// If a company is provided, then fetch its entries, else fetch all the entries for the user's enroled companies.
				if(company != null && !company.strip().isEmpty())
					companies.add(new ObjectId(company));
				else
					companies.addAll(user.getUserCompanies());
				
				// If a building is provided, then fetch its entries, else fetch all the entries for the enroled companies irrespective of the buildings.
				if(building != null && !building.strip().isEmpty())
					buildings.add(new ObjectId(building));
				else
				{
					// If the chosen companies have no buildings, the buildings list stays empty
					// and is passed on as is.
					List<Building> buildingsList = buildingManager.getBuildingsList(null, companies);
					if((buildingsList != null) && !buildingsList.isEmpty())
					{
						for(Building b: buildingsList)
							buildings.add(b.getId());
					}
				}
				
				LocalDate startDate = null;
				LocalDate endDate = null;
				// The same formatter also formats the payment dates in the output, so input and
				// output dates use one format.
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
				
				if((start != null) && (!start.strip().isEmpty()))
					startDate = LocalDate.parse(start, formatter);
				
				if((end != null) && (!end.strip().isEmpty()))
					endDate = LocalDate.parse(end, formatter);
				
				List<BuyerPaymentReceivedEntry> entriesList = manager.getBuyerPaymentsReceivedEntriesList(companies, buildings, wing, flat, startDate, endDate);
				if((entriesList != null) && !entriesList.isEmpty())
				{
					List<BuyerPaymentReceivedEntryListResponse> list = new ArrayList<>(entriesList.size());
					// Uses the Indian rupee currency format with no fraction digits, e.g. 1234567
					// prints as ₹12,34,567. Fractions are rounded by DecimalFormat's default
					// half-even rule.
					NumberFormat numberFormat = DecimalFormat.getCurrencyInstance(Locale.of("en", "IN"));
					numberFormat.setMaximumFractionDigits(0);
					numberFormat.setParseIntegerOnly(true);
					
					for(var entry: entriesList)
					{
						var response = new BuyerPaymentReceivedEntryListResponse();
						// Names are HTML-encoded before they go into the row, because the client
						// renders these values as page content.
						response.building = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getBuildingObject().getBuildingName());
						response.company = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getCompanyObject().getCompanyName());
						response.flat = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getFlatObject().getFlatNo());
						response.wing = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getFlatObject().getWing());
						response.paymentDate = entry.getPaymentReceivedDate().format(formatter);
						response.paymentAmount = numberFormat.format(entry.getPaymentAmount());
							
						var menu = new ListDropdownMenu();
						// Appending the entry id makes each row's menu type unique, so the client
						// can tell the row menus apart.
						menu = menu.withButtonIcon("arrow_drop_down").withMenuType("entries-menu-" + entry.getId().toHexString());
						
						// The "data-menu-type" will be used in JS code to identify the menu to handle.
						ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit Entry")
								.setAttribute("data-entry-id", entry.getId().toHexString())
								.setAttribute("data-menu-type", "edit-entry");
						
						// The flat number travels as an attribute next to the entry id for the
						// delete action.
						ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete Entry")
								.setAttribute("data-entry-id", entry.getId().toHexString())
								.setAttribute("data-flat-no", entry.getSalesEntryObject().getFlatObject().getFlatNo())
								.setAttribute("data-menu-type", "delete-entry");
						
						menu = menu.withEntries(List.of(editEntry, deleteEntry));
						response.menu = menu.build();
						
						list.add(response);
					}
					
					return DrasatroPortalApplication.streamedJsonFromList(list, BuyerPaymentReceivedEntryListResponse.class);
				}
				else
					return "[]";
			}
		}
	}

	/**
	 * A blank or missing mode, or "A" in any case, adds the entry; any other value edits it. On
	 * failure the same view is returned with the exception message under "error".
	 */
	ModelAndView saveBuyerPaymentReceivedEntry(HttpServletRequest request) throws Exception 
	{
		ModelAndView view = new ModelAndView("save-buyer-payment-received-entry");
		try (BuyerPaymentsReceivedEntryManager manager = new BuyerPaymentsReceivedEntryManager()) 
		{
			String mode = request.getParameter("mode");
			if (mode == null || mode.strip().isEmpty()) 
				mode = "A";	// A = ADD
			
			// Building the entry from the request comes before the mode check, so bad input in
			// either mode ends up in the "error" attribute.
			BuyerPaymentReceivedEntry entry = new BuyerPaymentReceivedEntry().fromRequest(request);
			
			if (mode.strip().equalsIgnoreCase("A")) 
			{
				manager.addBuyerPaymentReceivedEntry(entry);
			}
			else 
			{
				manager.editBuyerPaymentReceivedEntry(entry);
			}
		}
		catch (Throwable t) 
		{ 
			view.addObject("error", t.getMessage()); 
		}
	
		return view;
	}

	/**
	 * Looks the entry up first so an unknown id reports "Invalid entry id". Returns {"result":...}
	 * on success or {"error":...} otherwise, and a null or blank message becomes "Unspecified
	 * Error".
	 */
	String deleteBuyerPaymentReceivedEntry(String id) 
	{
		Map<String, String> map = new HashMap<>();
		try (BuyerPaymentsReceivedEntryManager manager = new BuyerPaymentsReceivedEntryManager()) 
		{
			BuyerPaymentReceivedEntry entry = manager.fromID(id);
			if (entry == null) 
				throw new RuntimeException("Invalid entry id: " + id);
		
			
			manager.deleteBuyerPaymentReceivedEntry(id);
			String msg = "Entry deleted successfully";
			map.put("result", msg);
		}
		catch (Throwable t) 
		{
			String msg = t.getMessage();
			if (msg == null || msg.strip().isEmpty()) 
				msg = "Unspecified Error";
			
			map.put("error", msg);
		}
		
		Gson gson = DrasatroPortalApplication.defaultGson(); 
		return gson.toJson(map);
	}

	/**
	 * Success gives {"response":"OK","balance":n}; a failure gives only {"error":msg}, with no
	 * "response" key.
	 */
	String balancePaymentAmountForFlat(String flat, String dateTime) throws Exception 
	{
		Map<String, Object> map = new HashMap<>();
		
		try (BuyerPaymentsReceivedEntryManager manager = new BuyerPaymentsReceivedEntryManager()) 
		{
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a");
			// parseCaseInsensitive must be set before the pattern is appended to apply to it, so
			// both "pm" and "PM" parse with the 12-hour hh field.
			DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(formatter);
			formatter = builder.toFormatter();
			LocalDateTime asOfDate = LocalDateTime.parse(dateTime, formatter);
			
			int amount = manager.getBalancePaymentForFlat(flat, asOfDate);
			map.put("response", "OK");
			map.put("balance", amount);
		}
		catch (Throwable t) 
		{
			String msg = t.getMessage();
			if (msg == null || msg.strip().isEmpty()) 
				msg = "Unspecified Error";
			
			map.put("error", msg);
		}
		
		return new GsonBuilder().serializeNulls().create().toJson(map);
	}
}

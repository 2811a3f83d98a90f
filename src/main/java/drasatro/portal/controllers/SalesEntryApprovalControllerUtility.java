/*
 * Helper behind the sales entry approval page. Listing builds filters from request values, falling
 * back to the buildings and companies of the user stored under "user" in the session, then parses
 * a whole-day date range, queries the manager and renders each entry with formatted date, buyers,
 * flat details, currency amounts and a menu. Approving checks the entry exists and delegates to
 * the manager with the session, letting failures propagate. Rejecting checks the entry, wraps it
 * with the given reason in an event and dispatches it to a rejection listener, reporting failures
 * in the returned JSON.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
import org.springframework.context.event.SimpleApplicationEventMulticaster;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.User;
import drasatro.portal.events.SalesEntryApprovalRejectionEvent;
import drasatro.portal.events.handlers.SalesEntryApprovalRejectionListener;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.SalesEntryManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

public class SalesEntryApprovalControllerUtility {

    /**
     * Row shape for the entries table; the amounts are stored as already formatted currency
     * strings, not numbers.
     */
    private static class SalesEntriesListResponse {

        @SuppressWarnings("unused") 
        private String date=null, buyer=null, flatDetails=null, amount=null,
            bookingAmount=null, menu=null;
    }



    /**
     * Protected, so only this package or subclasses create instances.
     */
    protected SalesEntryApprovalControllerUtility() {}

    String salesEntriesListJson(String no, String company, String building, String wing, 
        String start, String end, String agent, boolean pendingApproval, boolean approved,
        HttpSession session) throws Exception {
        
        // The session must hold a User under "user"; its companies seed both the building and
        // company fallbacks below.
        var user = (User) session.getAttribute("user");
        var userCompanies = user.getUserCompanies();
        var buildingsFilter = new ArrayList<ObjectId>();
        var companiesFilter = new ArrayList<ObjectId>();

        // without a building filter, restrict to buildings of the user's companies
        if(building != null && !building.strip().isEmpty()) buildingsFilter.add(new ObjectId(building)); 
        else try (var buildingManager = new BuildingManager()) {
            // Buildings of the user's companies are fetched with no name argument and only their
            // ids are kept; if none come back, the building filter stays empty.
            var buildingsList = buildingManager.getBuildingsList(null, userCompanies);
            if(buildingsList != null && !buildingsList.isEmpty()) for(var b: buildingsList) buildingsFilter.add(b.getId());
        }


        // A given company replaces the user's companies entirely rather than being intersected
        // with them.
        if(company != null && !company.strip().isEmpty()) companiesFilter.add(new ObjectId(company)); 
        else if(userCompanies != null && !userCompanies.isEmpty()) companiesFilter.addAll(userCompanies);

        // With no agent given the filter stays null rather than an empty list, and that is what
        // the manager receives.
        List<ObjectId> salesAgents = null;
        if(agent != null && !agent.strip().isEmpty()) salesAgents = List.of(new ObjectId(agent.strip()));

        var formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // The dd/MM/yyyy pattern is wrapped to parse case-insensitively, and the same formatter
        // later renders each entry's sales date in that pattern.
        formatter = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(formatter)
            .toFormatter();
        
        // the date range covers whole days, from start of the first to end of the last
        LocalDate startDateValue = LocalDate.parse(start, formatter), endDateValue = LocalDate.parse(end, formatter);
        // Both dates are required; a null or malformed start or end makes LocalDate.parse throw
        // before any query runs. For start and end on the same day the range runs from 00:00:00 to
        // 23:59:59 of that day.
        LocalDateTime startDate = startDateValue.atTime(0, 0, 0), endDate = endDateValue.atTime(23, 59, 59);

        try (var manager = new SalesEntryManager()) {
            var salesEntriesList = manager.getSalesEntriesList(no, companiesFilter, 
                buildingsFilter, wing, startDate, endDate, salesAgents, pendingApproval, approved);

            if(salesEntriesList == null || salesEntriesList.isEmpty()) return "[]";

            var list = new ArrayList<SalesEntriesListResponse>();
            // Currency formatting uses the en-IN locale and is applied to both the total and the
            // booking amount of every row.
            NumberFormat numberFormat = DecimalFormat.getCurrencyInstance(new Locale.Builder().setLanguage("en").setRegion("IN").build());
            for(var entry: salesEntriesList) {
                String id = entry.getId().toHexString(), date = formatter.format(entry.getSalesDate());
                // Flat details are concatenated, e.g. flat 101 in wing B of building X gives "Flat
                // No: 101, Wing B , X".
                String buyer = entry.buyerNames(), flatDetails = "Flat No: "+entry.getFlatObject().getFlatNo();
                flatDetails += ", Wing "+entry.getFlatObject().getWing();
                flatDetails += " , "+entry.getBuildingObject().getBuildingName();

                String amount = numberFormat.format(entry.getTotalAmount());
                String bookingAmount = numberFormat.format(entry.getBookingAmount());

                {
                    var menu = new ListDropdownMenu().withButtonIcon("arrow_drop_down")
                        .withMenuType("entries-menu-"+id);

                    var viewDetailsEntry = new ListDropdownMenuEntry("View Details").setAttribute("data-entry-id", id)
                        .setAttribute("data-menu-type", "view-entry-details");
                    
                    // The delete entry labels the row by flat number through data-entry-name,
                    // since entries have no name of their own.
                    var deleteEntry = new ListDropdownMenuEntry("Delete Entry").setAttribute("data-entry-id", id)
                        .setAttribute("data-entry-name", entry.getFlatObject().getFlatNo())
                        .setAttribute("data-menu-type", "delete-entry");
                    menu = menu.withEntries(List.of(viewDetailsEntry, deleteEntry));

                    var response = new SalesEntriesListResponse();
                    // Every display field, including the formatted amounts and date, passes
                    // through htmlEncode before being stored.
                    response.bookingAmount = DrasatroPortalApplication.htmlEncode(bookingAmount);
                    response.amount = DrasatroPortalApplication.htmlEncode(amount);
                    response.buyer = DrasatroPortalApplication.htmlEncode(buyer);
                    response.date = DrasatroPortalApplication.htmlEncode(date);
                    response.flatDetails = DrasatroPortalApplication.htmlEncode(flatDetails);
                    response.menu = menu.build();

                    list.add(response);
                }
            }

            return DrasatroPortalApplication.streamedJsonFromList(list, SalesEntriesListResponse.class);
            
        }

    }


    /**
     * Existence is checked first so an unknown id throws instead of reaching approveEntry; the
     * session is passed on to the manager, and any failure propagates to the caller. On success
     * the reply is {"result":"OK"}.
     */
    String approveSalesEntry(String id, HttpSession session) throws Exception {
        try(var manager = new SalesEntryManager()) {
            var entry = manager.fromID(id);
            if(entry == null) throw new Exception("Invalid sales entry id: "+id);

            manager.approveEntry(id, session);

            var map = new HashMap<String, String>();
            map.put("result", "OK");

            Gson gson = DrasatroPortalApplication.defaultGson();
            return gson.toJson(map);
        }
    }

    String rejectSalesEntryApproval(HttpServletRequest request) {
        var map = new HashMap<String, String>();

        try (var manager = new SalesEntryManager()) {
            String id = request.getParameter("id");
            // The id comes from the "id" request parameter; a lookup returning null becomes a
            // thrown error and so an "error" reply.
            var entry = manager.fromID(id);

            if(entry == null) throw new RuntimeException("Invalid sales entry id:"+id);
            String reason = request.getParameter("reason");
            // The reason parameter is passed as read, so it may be null if the request omits it.
            SalesEntryApprovalRejectionEvent event = new SalesEntryApprovalRejectionEvent(entry, reason);
            
            // the rejection is processed by the listener through a locally created multicaster
            SimpleApplicationEventMulticaster multiCaster = new SimpleApplicationEventMulticaster();
            multiCaster.addApplicationListener(new SalesEntryApprovalRejectionListener());
            // With no task executor set, SimpleApplicationEventMulticaster invokes the listener in
            // the calling thread, so an exception from the listener reaches the catch below and
            // becomes an "error" reply instead of "OK".
            multiCaster.multicastEvent(event);

            map.put("result", "OK");
            
        } catch (Throwable t) {
            map.put("error", t.getMessage());
        }

        // serializeNulls keeps a null exception message as "error":null, so the key is still
        // present for the client.
        var gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(map);
    }

    
    
}

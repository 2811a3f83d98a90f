/*
 * Builds the JSON and view results behind the post-registration accounts pages. It lists entries
 * for the user's companies and buildings, saves or edits one entry from request parameters, and
 * deletes one by id. It also produces a company, building and flat tree of approved sales entries
 * that no other accounts entry references yet. The list and tree methods read the logged-in User
 * from the session attribute "user". The tree is built top-down:
 * companiesBuildingsAndFlatsListJson collects the sales entry IDs already taken, then hands them
 * through buildBuildingWrappers to buildFlatWrappers, which filters them out with $nin.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBList;
import com.mongodb.client.MongoCollection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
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
import drasatro.portal.entities.Company;
import drasatro.portal.entities.PostRegistrationAccountsEntry;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.PostRegistrationAccountsEntryManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

/**
 * Holds no state of its own; each method opens its own connection or manager in
 * try-with-resources, so nothing stays open between calls.
 */
class PostRegistrationAccountsEntryControllerUtility
{
    protected PostRegistrationAccountsEntryControllerUtility()
    {

    }
    
    /**
     * Returns a JSON array of list rows narrowed by the optional flat number, company, building,
     * wing and flat arguments. A blank company widens the search to all the session user's
     * companies, and a blank building widens it to every building of the resolved companies. When
     * nothing matches, the literal "[]" is returned without serializing anything.
     */
    String postRegistrationAccountsEntriesListJson(String flatNo, String company, String building,
                                                   String wing, String flat, HttpSession session)
        throws Exception
    {
        // Both managers share the one connection; try-with-resources closes them in reverse order,
        // the managers first and the connection last.
        try (
            PortalDatabaseConnection conn = new PortalDatabaseConnection();
            BuildingManager bldMgr = new BuildingManager(conn);
            PostRegistrationAccountsEntryManager postRegMgr = new PostRegistrationAccountsEntryManager(conn))
        {
            // The session must hold a User under "user" whenever the company argument is blank,
            // because the else branch below calls it.
            User user = (User) session.getAttribute("user");

            List<ObjectId> companies = new ArrayList<>();
            List<ObjectId> buildings = new ArrayList<>();

            // A non-blank company must be a 24-character hex ObjectId string, or the ObjectId
            // constructor throws IllegalArgumentException before any query runs.
            if(company != null && !company.strip().isEmpty())
                companies.add(new ObjectId(company));
            else
                companies.addAll(user.getUserCompanies());

            if(building != null && !building.strip().isEmpty())
                buildings.add(new ObjectId(building));
            else
            {
                // Buildings are looked up only for the companies resolved just above, so choosing
                // a company also narrows the buildings; if that company has no buildings, the
                // building list stays empty.
                List<Building> buildingsList = bldMgr.getBuildingsList(null, companies);

                if(buildingsList != null && !buildingsList.isEmpty())
                    for(Building bld: buildingsList)
                        buildings.add(bld.getId());
            }

            List<PostRegistrationAccountsEntry> entriesList =
                postRegMgr.getPostRegistrationAccountsEntriesList(flatNo, companies, buildings, wing, flat);

            if(entriesList == null || entriesList.isEmpty())
                return "[]";

            List<PostRegistrationAccountsListResponse> list = new ArrayList<>(entriesList.size());

            NumberFormat numberFormat = DecimalFormat.getCurrencyInstance(Locale.of("en", "IN"));
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setParseIntegerOnly(true);
            // Dates are shown as two-digit day, two-digit month and four-digit year, separated by
            // slashes.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

            for(PostRegistrationAccountsEntry entry : entriesList)
            {
                PostRegistrationAccountsListResponse response = new PostRegistrationAccountsListResponse();
                // The match is exact and case-sensitive: only "SELF" gives "Self Funded", and
                // every other value, for example "self", shows as "Loan". The funding type must
                // not be null.
                response.fundingType =
                    (entry.getFundingType().equals("SELF") ? "Self Funded" : "Loan");
                response.dateOfPossession = entry.getDateOfPossession().format(formatter);
                // Text taken from the stored company, building, flat and loan records passes
                // through htmlEncode before it goes into the row.
                response.building = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getBuildingObject().getBuildingName());
                response.wing = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getFlatObject().getWing());
                response.company = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getCompanyObject().getCompanyName());
                response.flat = DrasatroPortalApplication.htmlEncode(entry.getSalesEntryObject().getFlatObject().getFlatNo());
                response.loanInstitution = DrasatroPortalApplication.htmlEncode(entry.getLoanInstitution());

                // Appending the entry's hex id gives each row's menu its own type, so two rows
                // never share one.
                ListDropdownMenu menuBuilder =
                    new ListDropdownMenu()
                    .withButtonIcon("arrow_drop_down")
                    .withMenuType("entries-menu-" + entry.getId().toHexString());

                ListDropdownMenuEntry editMenu =
                    new ListDropdownMenuEntry("Edit Entry")
                    .setAttribute("data-entry-id", entry.getId().toHexString())
                    .setAttribute("data-menu-type", "edit-entry");

                // The delete item carries the flat number as a data attribute alongside the entry
                // id and menu type.
                ListDropdownMenuEntry deleteMenu =
                    new ListDropdownMenuEntry("Delete Entry")
                    .setAttribute("data-entry-id", entry.getId().toHexString())
                    .setAttribute("data-flat-no", entry.getSalesEntryObject().getFlatObject().getFlatNo())
                    .setAttribute("data-menu-type", "delete-entry");

                menuBuilder = menuBuilder.withEntries(List.of(editMenu, deleteMenu));
                
                // build() renders the whole menu to a String, which is stored as the row's menu
                // field.
                response.menu = menuBuilder.build();

                list.add(response);
            }

            // Serialization goes through the application's streaming helper, typed by the row
            // class.
            return DrasatroPortalApplication.streamedJsonFromList(list, PostRegistrationAccountsListResponse.class);
        }
    }

    /**
     * Saves one entry built from request parameters and returns the
     * "save-post-registration-accounts-entry" view. Any Throwable, whether from parsing the
     * request or from the manager, is caught, and its message (which may be null) is placed in the
     * model under "error" instead of being thrown.
     */
    ModelAndView savePostRegistrationAccountsEntry(HttpServletRequest request)
        throws Exception
    {
        ModelAndView mdlView = new ModelAndView("save-post-registration-accounts-entry");

        try(PostRegistrationAccountsEntryManager entryManager = new PostRegistrationAccountsEntryManager())
        {
            String mode = request.getParameter("mode");

            // A missing or blank mode defaults to add.
            if(mode == null || mode.strip().isEmpty())
                mode = "A";

            PostRegistrationAccountsEntry accountsEntry =
                new PostRegistrationAccountsEntry().fromRequest(request);

            // Comparison ignores case and surrounding spaces, so "a" and " A " both add; any other
            // value, for example "E", edits.
            if(mode.strip().equalsIgnoreCase("A"))
                entryManager.addPostRegistrationAccountsEntry(accountsEntry);
            else
                entryManager.editPostRegistrationAccountsEntry(accountsEntry);  
        }
        catch(Throwable t)
        {
            mdlView.addObject("error", t.getMessage());
        }

        return mdlView;
    }

    /**
     * Deletes one entry by hex id and returns a JSON object, either {"result":"Entry deleted
     * successfully"} or {"error":message}. The entry is looked up first, so an unknown id reports
     * "Invalid entry id: " followed by the id.
     */
    String deletePostRegistrationAccountsEntry(String id)
    {
        Map<String, String> map = new HashMap<>(); 

        try(PostRegistrationAccountsEntryManager mgr = new PostRegistrationAccountsEntryManager())
        {
            PostRegistrationAccountsEntry entry = mgr.fromID(id);

            if(entry == null)
                throw new RuntimeException("Invalid entry id: " + id);

            mgr.deletePostRegistrationPaymentEntry(id);

            String msg = "Entry deleted successfully";

            map.put("result", msg);
        }
        catch(Throwable t)
        {
            String msg = t.getMessage();
            
            // Some exceptions carry no message; without this fallback the error value would be
            // null or blank.
            if(msg == null || msg.strip().isEmpty())
                msg = "Unspecified Error";
            
            map.put("error", msg);
        }

        Gson gson = DrasatroPortalApplication.defaultGson();

        return gson.toJson(map);
    }

    /**
     * Gathers the sales entry IDs referenced by stored post-registration accounts entries into a
     * BasicDBList, which serves directly as a $nin operand. When existingID is given, that entry
     * is skipped, so the sales entry it refers to is not excluded and its flat still appears in
     * the tree.
     */
    private BasicDBList listOfExistingEntries(ObjectId existingID, PortalDatabaseConnection conn)
        throws Exception
    {
        MongoCollection<PostRegistrationAccountsEntry> entriesCollection =
            conn.database().getCollection("post-registration-accounts-entries",
                                          PostRegistrationAccountsEntry.class);

        // An empty filter matches every document; with an id it becomes {_id: {$ne: existingID}}.
        Document filter = new Document();

        if(existingID != null)
            filter = filter.append("_id", new Document("$ne", existingID));

        DrasatroPortalApplication.log("Executing query: " + filter, this.getClass());

        BasicDBList list = new BasicDBList();

        Consumer<PostRegistrationAccountsEntry> entryConsumer = postRegEntry ->
        {
            list.add(postRegEntry.getSalesEntryID());
        };

        // The full collection is scanned, and one ID is added per matching document, duplicates
        // included.
        entriesCollection.find(filter).forEach(entryConsumer);

        DrasatroPortalApplication.log("Executed query: " + filter, this.getClass());

        return list;
    }

    /**
     * Returns a JavaScript statement that assigns the tree to GLOBAL_SALES_ENTRY_COMPANIES rather
     * than bare JSON. The tree is company, then buildings, then wings and flats, and covers the
     * session user's companies in the order getCompanyObjects returns them.
     */
    String companiesBuildingsAndFlatsListJson(boolean edit, ObjectId existingID, HttpSession session)
        throws Exception
    {
        User user = (User) session.getAttribute("user");

        try(PortalDatabaseConnection conn = new PortalDatabaseConnection())
        {
            // The exclusion list is computed once and reused for every building of every company.
            BasicDBList existingEntries = listOfExistingEntries(existingID, conn);

            List<CompanyWrapper> list = new ArrayList<>();

            List<Company> userCompanies = user.getCompanyObjects();

            for(Company company : userCompanies)
            {
                String companyID = company.getId().toHexString();
                String companyName = company.getCompanyName();
                
                CompanyWrapper wrapper = new CompanyWrapper();
                wrapper.companyID = companyID;
                wrapper.companyName = companyName;
                wrapper.buildings = buildBuildingWrappers(company.getId(), conn, existingEntries);

                list.add(wrapper);
            }

            // serializeNulls writes null fields out as explicit nulls; for example, a flat with no
            // wing gets "wing":null instead of losing the key.
            Gson gson = new GsonBuilder().serializeNulls().create();
            
            String json = gson.toJson(list);
            return "var GLOBAL_SALES_ENTRY_COMPANIES = " + json;
        }
    }

    /**
     * Makes one BuildingWrapper per building of the given company. Each wings list is filled as a
     * side effect of buildFlatWrappers, so flats must be built before wings is read.
     */
    private List<BuildingWrapper> buildBuildingWrappers(ObjectId company, PortalDatabaseConnection conn, 
                                                       BasicDBList existingEntries)
        throws Exception
    {
        BuildingManager bldMgr = new BuildingManager(conn);
        List<Building> buildings = bldMgr.getBuildingsList(null, List.of(company));

        List<BuildingWrapper> wrappers = new ArrayList<>();

        if(buildings != null && !buildings.isEmpty())
            for(Building building : buildings)
            {
                String buildingID = building.getId().toHexString();
                String buildingName = building.getBuildingName();

                BuildingWrapper wrapper = new BuildingWrapper();
                wrapper.buildingID = buildingID;
                wrapper.buildingName = buildingName;

                // A fresh list per building keeps wings from one building out of another.
                List<String> wingsList = new ArrayList<>();

                wrapper.flats = buildFlatWrappers(building.getId(), conn, existingEntries, wingsList);
                wrapper.wings = wingsList;

                wrappers.add(wrapper);
            }

        return wrappers;
    }

    /**
     * Queries salesEntriesView for approved sales entries in the building whose _id is not among
     * the excluded IDs. Each flat's amount is the total minus the booking amount: a total of
     * 5000000 with a booking of 500000 gives 4500000.
     */
    private List<FlatWrapper> buildFlatWrappers(ObjectId building, PortalDatabaseConnection conn, 
                                                BasicDBList existingEntries, List<String> wingsList)
        throws Exception
    {
        MongoCollection<SalesEntry> salesEntriesCollection = conn.database().getCollection("salesEntriesView",
                                                                                           SalesEntry.class);

        Document filter = new Document("buildingID", building)
                          .append("approved", true)
                          .append("_id", new Document("$nin", existingEntries));

        List<FlatWrapper> list = new ArrayList<>();

        Consumer<SalesEntry> entryConsumer = salesEntry ->
        {
            String flatID = salesEntry.getFlatID().toHexString();
            String flatNo = salesEntry.getFlatObject().getFlatNo();
            String wing = salesEntry.getFlatObject().getWing();

            FlatWrapper wrapper = new FlatWrapper();
            wrapper.flatID = flatID;
            wrapper.flatNo = flatNo;
            wrapper.wing = wing;
            wrapper.totalAmount = (salesEntry.getTotalAmount() - salesEntry.getBookingAmount());

            // Keeps the wings distinct and in the order they are first met; a null wing can be
            // added once.
            if(!wingsList.contains(wing))
                wingsList.add(wing);

            list.add(wrapper);
        };

        salesEntriesCollection.find(filter).forEach(entryConsumer);

        DrasatroPortalApplication.log("Executed query: " + filter, this.getClass());

        return list;
    }


    /**
     * Gson serialization shapes for the tree. The outer class writes the private fields directly
     * and Gson reads them by reflection, so the field names become the JSON keys.
     */
    @SuppressWarnings("unused")
    private static class FlatWrapper
    {
        private String flatID = null;
        private String flatNo = null;
        private String wing = null;
        private double totalAmount = 0.00;
    }

    @SuppressWarnings("unused")
    private static class BuildingWrapper
    {
        private String buildingID = null;
        private String buildingName = null;
        private List<String> wings = null;
        private List<FlatWrapper> flats = null;
    }

    @SuppressWarnings("unused")
    private static class CompanyWrapper
    {
        private String companyID = null;
        private String companyName = null;
        private List<BuildingWrapper> buildings = null;
        
    }

    /**
     * One row of the list JSON. Every value is already a formatted string, so the client receives
     * display-ready text.
     */
    @SuppressWarnings("unused")
    private static class PostRegistrationAccountsListResponse
    {
        private String company = null;
        private String building = null;
        private String wing = null;
        private String flat = null;
        private String dateOfPossession = null;
        private String fundingType = null;
        private String loanInstitution = null;
        private String menu = null;
    }
}

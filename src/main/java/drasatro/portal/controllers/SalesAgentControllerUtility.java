/*
 * Helper behind the sales agent pages, with list, save and delete flows plus a script that exposes
 * every agent to client code. Listing filters agents by name and by either one given company or
 * all companies of the user stored under "user" in the session, then renders each agent with
 * joined company names and a dropdown menu. Saving parses an agent from request parameters and
 * adds or edits it by mode; deleting looks the agent up first and returns a JSON result or error
 * map. The script reads the "sales-agents" collection directly through a database connection
 * instead of the manager, unfiltered. Managers and the connection are closed via
 * try-with-resources.
 */
package drasatro.portal.controllers;

import com.google.gson.GsonBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.database.PortalDatabaseConnection;
import drasatro.portal.entities.SalesAgent;
import drasatro.portal.entities.User;
import drasatro.portal.managers.SalesAgentManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

public class SalesAgentControllerUtility {
    private static class SalesAgentsListResponse {

        @SuppressWarnings("unused") 
        private String agentName=null, email=null, contact=null, 
            companies=null, menu=null;
    }

    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected SalesAgentControllerUtility() {}

    String salesAgentsListJson(String name, String company, HttpSession session) throws Exception {
        try (var manager = new SalesAgentManager()) {
            var companies = new ArrayList<ObjectId>();

            // without a company filter, list agents of all companies of the logged-in user
            if(company != null && !company.strip().isEmpty()) companies.add(new ObjectId(company.strip()));
            else {
                // Expects a User object stored under the "user" session attribute whenever no
                // company filter is given.
                var user = (User) session.getAttribute("user");
                companies.addAll(user.getUserCompanies()); 
            }

            var salesAgentsList = manager.getSalesAgentsList(name, companies);
            if(salesAgentsList == null || salesAgentsList.isEmpty()) return "[]";

            var list = new ArrayList<SalesAgentsListResponse>();

            for(var agent: salesAgentsList) {
                String id = agent.getId().toHexString();
                String agentName = agent.getAgentName();
                String email = agent.getEmail();
                String contact = agent.getContact();

                // The scoped block collects assigned company names and joins them, e.g. companies
                // named Alpha and Beta give "Alpha, Beta"; an empty list gives "".
                String agentCompany = null;
                {
                    var companiesList = new ArrayList<String>();
                    var agentCompanies = agent.getAssignedCompanyObjects();
                    for(var comp: agentCompanies) companiesList.add(comp.getCompanyName());
                    agentCompany = String.join(", ", companiesList);
                }

                
                // The menu type embeds the agent id, so each row's menu is distinct on the page.
                var menu = new ListDropdownMenu()
                    .withButtonIcon("arrow_drop_down")
                    .withMenuType("sales-agents-menu-"+id);
                
                var editEntry = new ListDropdownMenuEntry("Edit Sales Agent \""+agentName+"\"")
                    .setAttribute("data-sales-agent-id", id)
                    .setAttribute("data-menu-type", "edit-sales-agent");
                
                // The delete entry also carries the raw agent name, for use by the client's delete
                // handling.
                var deleteEntry = new ListDropdownMenuEntry("Delete Sales Agent \""+agentName+"\"")
                    .setAttribute("data-sales-agent-id", id)
                    .setAttribute("data-sales-agent-name", agentName)
                    .setAttribute("data-menu-type", "delete-sales-agent");

                menu = menu.withEntries(List.of(editEntry, deleteEntry));
                
                // Only the four display fields pass through htmlEncode; the menu is stored as the
                // markup returned by build.
                var response = new SalesAgentsListResponse();
                response.agentName = DrasatroPortalApplication.htmlEncode(agentName);
                response.companies = DrasatroPortalApplication.htmlEncode(agentCompany);
                response.contact = DrasatroPortalApplication.htmlEncode(contact);
                response.email = DrasatroPortalApplication.htmlEncode(email);
                response.menu = menu.build();

                list.add(response);

            }

            return DrasatroPortalApplication.streamedJsonFromList(list, SalesAgentsListResponse.class);
            
        }
        
    }

    ModelAndView saveSalesAgent(final HttpServletRequest request) throws Exception {
        var view = new ModelAndView("save-sales-agent");
        // The whole add or edit runs inside the try, so parse errors and manager errors both land
        // in the view's "error" object instead of propagating.
        try (var manager = new SalesAgentManager()) {
        
        // "A" adds a new agent, any other mode edits an existing one
        String mode = request.getParameter("mode");
        if(mode == null || mode.strip().isEmpty()) mode = "A";

        var agent = new SalesAgent().fromRequest(request);
        if(mode.strip().equalsIgnoreCase("A")) manager.addSalesAgent(agent); else manager.editSalesAgent(agent);

        // Set only when the add or edit returned normally.
        view.addObject("agentName", agent.getAgentName());

        } catch (Throwable t) {
            view.addObject("error", t.getMessage());
        }

        return view;
    }

    String deleteSalesAgent(String id) {
        var map = new HashMap<String, String>();
        try (var manager = new SalesAgentManager()) {
            // Looked up before deletion so an unknown id fails and the agent name is still
            // available for the message.
            var agent = manager.fromID(id);
            if(agent == null) throw new RuntimeException("Invalid agent id: "+id);

            manager.deleteSalesAgent(id);

            String msg = "Sales agent \""+agent.getAgentName()+"\" deleted successfully";
            map.put("result", msg); 
        } catch (Throwable t) {
            String msg = t.getMessage();
            // Blank or null exception messages are replaced so the client always gets some error
            // text.
            if(msg == null || msg.strip().isEmpty()) msg = "Unspecified Error";
            map.put("error", msg);
        }

        var gson = DrasatroPortalApplication.defaultGson();
        return gson.toJson(map);
    }

    /**
     * Each agent becomes a map of its hex id, name and a list of assigned company ids in hex, and
     * the whole list is returned as JavaScript source.
     */
    String salesAgentsListJS() throws Exception {
        try (var conn = new PortalDatabaseConnection()) {
            var collection = conn.database().getCollection("sales-agents", SalesAgent.class);
            var list = new ArrayList<HashMap<String, Object>>();
            Consumer<SalesAgent> consumer = agent -> {
                String id = agent.getId().toHexString();
                String name = agent.getAgentName();
                var assigned = agent.getAssignedCompanies();
                var companies = new ArrayList<String>();
                
                // Null or empty assignments leave an empty list, so "companies" is always an array
                // in the output, never null.
                if(assigned != null && !assigned.isEmpty()) for(var cID: assigned) companies.add(cID.toHexString()); 
                var map = new HashMap<String, Object>();
                map.put("id", id);
                map.put("name", name);
                map.put("companies", companies);

                list.add(map);
            };

            // The find has no filter, and forEach drives the consumer, which appends into the
            // captured list; serializeNulls at the end keeps a null agent name as "name":null
            // instead of dropping the key.
            collection.find().forEach(consumer);
            DrasatroPortalApplication.log("Executed query: { }", getClass());

            // emitted as a JavaScript global variable declaration
            return "var GLOBAL_SALES_AGENTS = " +
                    new GsonBuilder().serializeNulls().create().toJson(list);
        }
    }
    
}

/*
 * Spring MVC controller for a portal that manages companies, users and groups, buildings, flat
 * types, flats, sales agents, sales entries and their approval, SMTP settings, per-event email
 * formats, pre- and post-registration account entries and buyer payments received. Most handlers
 * follow one pattern: they write an access-log entry, call checkLogin on the session, and then
 * render a page, fill a model from a manager opened in try-with-resources, or return text built by
 * a per-entity ControllerUtility class. A failed check sends page requests to the login path,
 * while JSON and script endpoints throw, and the class's exception handler turns the throw into a
 * 500 response with an error body. The login handler stores the authenticated User in the session
 * under "user", and the sales-entry pages cast that attribute back to filter agent lists. The
 * class also publishes a ViewResolver bean and a small error wrapper type used for those error
 * bodies.
 */
package drasatro.portal.controllers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.AppEvent;
import drasatro.portal.entities.AppEventConfiguration;
import drasatro.portal.entities.Building;
import drasatro.portal.entities.BuyerPaymentReceivedEntry;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.EntityBase;
import drasatro.portal.entities.Flat;
import drasatro.portal.entities.FlatType;
import drasatro.portal.entities.PostRegistrationAccountsEntry;
import drasatro.portal.entities.PreRegistrationPaymentEntry;
import drasatro.portal.entities.SMTPConfiguration;
import drasatro.portal.entities.SalesAgent;
import drasatro.portal.entities.SalesEntry;
import drasatro.portal.entities.User;
import drasatro.portal.entities.UserGroup;
import drasatro.portal.managers.AppEventConfigurationManager;
import drasatro.portal.managers.BuildingManager;
import drasatro.portal.managers.BuyerPaymentsReceivedEntryManager;
import drasatro.portal.managers.CompanyManager;
import drasatro.portal.managers.FlatManager;
import drasatro.portal.managers.FlatTypeManager;
import drasatro.portal.managers.PostRegistrationAccountsEntryManager;
import drasatro.portal.managers.PreRegistrationPaymentEntryManager;
import drasatro.portal.managers.SMTPConfigurationManager;
import drasatro.portal.managers.SalesAgentManager;
import drasatro.portal.managers.SalesEntryManager;
import drasatro.portal.managers.UserGroupManager;
import drasatro.portal.managers.UserManager;
import drasatro.portal.webappsecurity.PortalSecurityFactory;

/**
 * Every handler takes the raw request and the HTTP session; the per-entity groups (list page, list
 * data, add form, edit form, save, delete) differ mainly in template name, manager class and model
 * keys. Uncaught exceptions from handlers in this class reach the error method near the end
 * instead of a view.
 */
@Controller
public class PortalController
{
    /**
     * Filled in by Spring injection, replacing the null initializer. The enc handler is the only
     * code here that uses it, to encrypt or decrypt text posted to that page.
     */
    @Autowired
    private PortalSecurityFactory securityFactory = null;

    /**
     * Serves both the site root and /login. Without usable credentials it only renders the login
     * form; with both it authenticates and puts the result in the session under "user", the
     * attribute that later handlers such as sales-entries read back and cast to User.
     */
    @RequestMapping(value = { "/", "/login" })
    public ModelAndView root(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("/", request);
        String userName = request.getParameter("userName");
        String password = request.getParameter("password");
        // strip() turns whitespace-only values into empty ones, so a form posted with a password
        // of three spaces re-renders the form and never reaches authLogin.
        if (userName == null || userName.strip().isEmpty() || password == null || password.strip().isEmpty())
        {
            return new ModelAndView("login");
        }

        // The manager is closed by try-with-resources before the catch block runs, so a failed
        // login does not leave it open.
        try (UserManager userManager = new UserManager())
        {
            // Any Throwable, from opening the manager or from authLogin, is reported on the form
            // as the login error, using the exception's message text.
            User user = userManager.authLogin(userName, password);
            session.setAttribute("user", user);
            // Redirecting rather than rendering means the browser next issues a fresh GET for the
            // dashboard, so a refresh repeats that GET instead of the credential request.
            return new ModelAndView("redirect:dashboard");
        }
        catch (Throwable t)
        {
            ModelAndView view = new ModelAndView("login");
            // Only the submitted user name is returned to the form for refilling; the password is
            // not put back into the model.
            view.addObject("user", userName);
            view.addObject("error", t.getMessage());
            return view;
        }
    }

    /**
     * Renders the dashboard with an empty model once the session passes checkLogin.
     */
    @RequestMapping(value = "/dashboard")
    public ModelAndView dashboard(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("dashboard", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("dashboard");
        }
        else
        {
            // The redirect: prefix makes Spring send an HTTP redirect instead of rendering a
            // template; "login" is relative, so from /dashboard the browser goes to /login, which
            // the root handler serves.
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Renders the companies page with no model data; company rows are served separately as JSON by
     * companies-list.
     */
    @RequestMapping(value = "/companies")
    public ModelAndView companies(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("companies", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("companies");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * The optional name filter arrives as null when the parameter is absent and is passed
     * unchanged to CompanyControllerUtility; the returned string is written directly as the JSON
     * body.
     */
    @RequestMapping(value = "/companies-list", produces = "application/json")
    public @ResponseBody String companiesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("companies-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new CompanyControllerUtility().companiesListJson(name);
        }
        else
        {
            // Throwing here, rather than redirecting, means a script calling this endpoint without
            // a login gets status 500 with an error message of "Not logged in" from the error
            // method, not an HTML login page.
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Opens the shared company form in add mode, marked "A". A new identifier is generated now and
     * handed over as hex text, so the form has an id before any save takes place.
     */
    @RequestMapping(value = "/add-company")
    public ModelAndView addCompany(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-company", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("company-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * The colon is literal text in the path, so a request for /edit-company:abc123 binds id to
     * "abc123". The access log records the same label with the id appended.
     */
    @RequestMapping(value = "/edit-company:{id}")
    public ModelAndView editCompany(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-company:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (CompanyManager companyManager = new CompanyManager())
            {
                Company company = companyManager.fromID(id);
                // An unknown id is not turned into a view; the exception reaches the error method
                // and the client receives a 500 response carrying "Invalid company id: abc123".
                if (company == null)
                {
                    throw new RuntimeException("Invalid company id: " + id);
                }

                // Same company-master template as add, switched to edit mode "E" and given the
                // loaded company under the "company" key.
                ModelAndView view = new ModelAndView("company-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("company", company);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Accepts GET as well as POST. Reading the form fields, saving and choosing the resulting view
     * are all left to CompanyControllerUtility.saveCompany.
     */
    @RequestMapping(value = "/save-company", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveCompany(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-company", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new CompanyControllerUtility().saveCompany(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * With no method attribute this mapping matches any HTTP method; the JSON text from
     * deleteCompany becomes the response body unchanged.
     */
    @RequestMapping(path = "/delete-company:{id}", produces = "application/json")
    public @ResponseBody String deleteCompany(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-company:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new CompanyControllerUtility().deleteCompany(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Users list page; like the companies page, it has no model and relies on users-list for data.
     */
    @RequestMapping(value = "/users")
    public ModelAndView users(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("users", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("users");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * The user form needs choice lists, so group and company lists are fetched with a null filter.
     * Both managers live in one try-with-resources and are closed in reverse order of opening
     * after the view is built.
     */
    @RequestMapping(value = "/add-user")
    public ModelAndView addUser(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-user", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (UserGroupManager manager = new UserGroupManager(); CompanyManager companyManager = new CompanyManager())
            {
                List<UserGroup> groups = manager.getGroupsList(null);
                List<Company> companies = companyManager.getCompaniesList(null);
                ModelAndView view = new ModelAndView("user-master");
                view.addObject("mode", "A");
                view.addObject("id", EntityBase.generateID().toHexString());
                view.addObject("groups", groups);
                view.addObject("companies", companies);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the user with its own manager and the choice lists with two others; all three are
     * closed once the view is returned.
     */
    @RequestMapping(value = "/edit-user:{id}")
    public ModelAndView editUser(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-user:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (UserManager manager = new UserManager(); UserGroupManager groupManager = new UserGroupManager(); CompanyManager companyManager = new CompanyManager())
            {
                User user = manager.fromID(id);
                // A missing user ends in the error method's 500 response with "Invalid user id: "
                // and the id, before the choice lists are queried.
                if (user == null)
                {
                    throw new RuntimeException("Invalid user id: " + id);
                }

                List<UserGroup> groups = groupManager.getGroupsList(null);
                List<Company> companies = companyManager.getCompaniesList(null);
                // The user's companies are reduced to hex id strings in userCompanies, matching
                // the form of the ids that identify the full company list entries, so the template
                // can compare the two.
                ArrayList<String> userCompanies = new ArrayList<>();
                List<Company> comps = user.getCompanyObjects();
                // A null or empty company list leaves userCompanies as an empty list, so the
                // template never receives null for this key.
                if (comps != null && comps.isEmpty() == false)
                {
                    for (Company comp : comps)
                    {
                        userCompanies.add(comp.getId().toHexString());
                    }
                }

                ModelAndView view = new ModelAndView("user-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("user", user);
                view.addObject("groups", groups);
                view.addObject("companies", companies);
                view.addObject("userCompanies", userCompanies);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Passes the optional name filter to UserControllerUtility.usersListJson and returns its text
     * as JSON.
     */
    @RequestMapping(value = "/users-list", produces = "application/json")
    public @ResponseBody String usersList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("users-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserControllerUtility().usersListJson(name);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Saving, including any validation and the choice of the next view, is done by
     * UserControllerUtility.saveUser from the raw request.
     */
    @RequestMapping(value = "/save-user", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveUser(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-user", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserControllerUtility().saveUser(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * The id after the colon picks the user whose activation flag is flipped; for
     * /toggle-user-activation:abc the utility receives "abc" and its JSON reply is returned as is.
     */
    @RequestMapping(path = "/toggle-user-activation:{id}", produces = "application/json")
    public @ResponseBody String toggleUserActivation(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("toggle-user-activation:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserControllerUtility().toggleUserActivation(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Deletes through UserControllerUtility; like the other delete mappings, it has no method
     * restriction and reports a missing login as a thrown exception.
     */
    @RequestMapping(path = "/delete-user:{id}", produces = "application/json")
    public @ResponseBody String deleteUser(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-user:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserControllerUtility().deleteUser(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * User-groups page with no model; its rows come from user-groups-list.
     */
    @RequestMapping(value = "/user-groups")
    public ModelAndView userGroups(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("user-groups", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("user-groups");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Group form in add mode with a freshly generated hex id; no choice lists are needed for
     * groups.
     */
    @RequestMapping(value = "/add-user-group")
    public ModelAndView addUserGroup(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-user-group", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("user-group-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the group by the id after the colon and exposes it to user-group-master under the
     * "group" key in edit mode.
     */
    @RequestMapping(value = "/edit-user-group:{id}")
    public ModelAndView editUserGroup(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-user-group:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (UserGroupManager manager = new UserGroupManager())
            {
                UserGroup group = manager.fromID(id);
                // An unknown id is reported through the error method as "Invalid group id: "
                // followed by the id.
                if (group == null)
                {
                    throw new RuntimeException("Invalid group id: " + id);
                }

                ModelAndView view = new ModelAndView("user-group-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("group", group);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * The name filter is optional and passed through to UserGroupControllerUtility as null when
     * absent.
     */
    @RequestMapping(value = "/user-groups-list", produces = "application/json")
    public @ResponseBody String userGroupsList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("user-groups-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserGroupControllerUtility().userGroupsListJson(name);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Group saving is left entirely to UserGroupControllerUtility.saveUserGroup, which also
     * decides the returned view.
     */
    @RequestMapping(value = "/save-user-group", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveUserGroup(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-user-group", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserGroupControllerUtility().saveUserGroup(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Returns the JSON text produced by deleteUserGroup for the id in the path.
     */
    @RequestMapping(path = "/delete-user-group:{id}", produces = "application/json")
    public @ResponseBody String deleteUserGroup(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-user-group:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new UserGroupControllerUtility().deleteUserGroup(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Buildings page with an empty model.
     */
    @RequestMapping(value = "/buildings")
    public ModelAndView buildings(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buildings", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("buildings");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Takes two optional filters, name and company. Unlike the company and user lists, the session
     * is also handed to BuildingControllerUtility along with the filters.
     */
    @RequestMapping(value = "/buildings-list", produces = "application/json")
    public @ResponseBody String buildingsList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name, @RequestParam(required = false) String company) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buildings-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuildingControllerUtility().buildingsListJson(name, company, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Building form in add mode with a newly generated hex id.
     */
    @RequestMapping(value = "/add-building")
    public ModelAndView addBuilding(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-building", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("building-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the building named in the path and exposes it to building-master under the "building"
     * key.
     */
    @RequestMapping(value = "/edit-building:{id}")
    public ModelAndView editBuilding(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-building:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (BuildingManager manager = new BuildingManager())
            {
                Building building = manager.fromID(id);
                // A null lookup becomes a 500 error response with "Invalid building id: " and the
                // id, not a form.
                if (building == null)
                {
                    throw new RuntimeException("Invalid building id: " + id);
                }

                ModelAndView view = new ModelAndView("building-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("building", building);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Building saving goes through BuildingControllerUtility.saveBuilding, which receives the
     * whole request.
     */
    @RequestMapping(value = "/save-building", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveBuilding(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-building", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuildingControllerUtility().saveBuilding(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Any HTTP method reaches this delete mapping; the reply is the utility's JSON text.
     */
    @RequestMapping(path = "/delete-building:{id}", produces = "application/json")
    public @ResponseBody String deleteBuilding(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-building:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuildingControllerUtility().deleteBuilding(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * The path has no leading slash and ends in .js, and the produced type is
     * application/javascript, so the body is generated script text from BuildingControllerUtility
     * rather than JSON data.
     */
    @RequestMapping(path = "buildings-list-for-companies.js", produces = "application/javascript")
    public @ResponseBody String buildingsListForCompanies(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buildings-list-for-companies", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuildingControllerUtility().buildingsListForCompanies();
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Flat-types page with an empty model.
     */
    @RequestMapping(value = "/flat-types")
    public ModelAndView flatTypes(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("flat-types", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("flat-types");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Optional name filter passed to FlatTypeControllerUtility.flatTypesListJSON; its text is the
     * JSON response.
     */
    @RequestMapping(value = "/flat-types-list", produces = "application/json")
    public @ResponseBody String flatTypesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("flat-types-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatTypeControllerUtility().flatTypesListJSON(name);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Flat-type form in add mode with a new hex id and no choice lists.
     */
    @RequestMapping(value = "/add-flat-type")
    public ModelAndView addFlatType(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-flat-type", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("flat-type-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the flat type by path id and passes it as "flatType" to flat-type-master in edit mode.
     */
    @RequestMapping(value = "/edit-flat-type:{id}")
    public ModelAndView editFlatType(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-flat-type:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (FlatTypeManager manager = new FlatTypeManager())
            {
                FlatType flatType = manager.fromID(id);
                // An unknown flat type id reaches the error method as "Invalid flat type id: "
                // plus the id.
                if (flatType == null)
                {
                    throw new RuntimeException("Invalid flat type id: " + id);
                }

                ModelAndView view = new ModelAndView("flat-type-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("flatType", flatType);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Accepts GET and POST and delegates the whole save to FlatTypeControllerUtility.
     */
    @RequestMapping(value = "/save-flat-type", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveFlatType(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-flat-type", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatTypeControllerUtility().saveFlatType(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through FlatTypeControllerUtility, returning its JSON text.
     */
    @RequestMapping(path = "/delete-flat-type:{id}", produces = "application/json")
    public @ResponseBody String deleteFlatType(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-flat-type:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatTypeControllerUtility().deleteFlatType(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Flats page with an empty model.
     */
    @RequestMapping(value = "/flats")
    public ModelAndView flats(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("flats", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("flats");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Three optional filters (no, building, company) plus the session go to
     * FlatControllerUtility.flatsListJSON; each absent filter is passed as null.
     */
    @RequestMapping(value = "/flats-list", produces = "application/json")
    public @ResponseBody String flatsList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String no, @RequestParam(required = false) String building, @RequestParam(required = false) String company) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("flats-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatControllerUtility().flatsListJSON(no, building, company, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * The flat form receives the flat-type list, fetched with a null filter, as its "flatTypes"
     * choices together with a new hex id.
     */
    @RequestMapping(value = "/add-flat")
    public ModelAndView addFlat(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-flat", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (FlatTypeManager flatTypeManager = new FlatTypeManager())
            {
                List<FlatType> flatTypes = flatTypeManager.getFlatTypesList(null);
                ModelAndView view = new ModelAndView("flat-master");
                view.addObject("mode", "A");
                view.addObject("id", EntityBase.generateID().toHexString());
                view.addObject("flatTypes", flatTypes);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the flat first and only then the flat-type list, so an unknown id fails before the
     * second query.
     */
    @RequestMapping(value = "/edit-flat:{id}")
    public ModelAndView editFlat(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-flat:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (FlatManager manager = new FlatManager(); FlatTypeManager flatTypeManager = new FlatTypeManager())
            {
                Flat flat = manager.fromID(id);
                if (flat == null)
                {
                    // The message "Invalid flat id: " plus the id becomes the error body of a 500
                    // response.
                    throw new RuntimeException("Invalid flat id: " + id);
                }

                List<FlatType> flatTypes = flatTypeManager.getFlatTypesList(null);
                ModelAndView view = new ModelAndView("flat-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("flat", flat);
                view.addObject("flatTypes", flatTypes);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Flat saving is delegated with the raw request to FlatControllerUtility.saveFlat.
     */
    @RequestMapping(value = "/save-flat", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveFlat(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-flat", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatControllerUtility().saveFlat(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through FlatControllerUtility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-flat:{id}", produces = "application/json")
    public @ResponseBody String deleteFlat(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-flat:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatControllerUtility().deleteFlat(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Sales-agents page with an empty model.
     */
    @RequestMapping(value = "/sales-agents")
    public ModelAndView salesAgents(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-agents", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("sales-agents");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Optional name and company filters plus the session go to
     * SalesAgentControllerUtility.salesAgentsListJson.
     */
    @RequestMapping(value = "/sales-agents-list", produces = "application/json")
    public @ResponseBody String salesAgentsList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name, @RequestParam(required = false) String company) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-agents-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesAgentControllerUtility().salesAgentsListJson(name, company, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Sales-agent form in add mode with a fresh hex id.
     */
    @RequestMapping(value = "/add-sales-agent")
    public ModelAndView addSalesAgent(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-sales-agent", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("sales-agent-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the agent by path id and shows it under the "agent" key in edit mode.
     */
    @RequestMapping(value = "/edit-sales-agent:{id}")
    public ModelAndView editSalesAgent(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-sales-agent:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SalesAgentManager manager = new SalesAgentManager())
            {
                SalesAgent agent = manager.fromID(id);
                // A missing agent produces a 500 error body "Invalid agent id: " plus the id.
                if (agent == null)
                {
                    throw new RuntimeException("Invalid agent id: " + id);
                }

                ModelAndView view = new ModelAndView("sales-agent-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("agent", agent);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Saving is delegated with the raw request to SalesAgentControllerUtility.saveSalesAgent.
     */
    @RequestMapping(value = "/save-sales-agent", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveSalesAgent(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-sales-agent", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesAgentControllerUtility().saveSalesAgent(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through SalesAgentControllerUtility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-sales-agent:{id}", produces = "application/json")
    public @ResponseBody String deleteSalesAgent(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-sales-agent:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesAgentControllerUtility().deleteSalesAgent(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Returns generated script text listing sales agents, with content type
     * application/javascript; a failed login check throws like the JSON endpoints.
     */
    @RequestMapping(path = "/sales-agents-list.js", produces = "application/javascript")
    public @ResponseBody String salesAgentsListJS(HttpServletRequest request, HttpSession session) throws Exception
    {
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesAgentControllerUtility().salesAgentsListJS();
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Builds the sales-entries page with a default date range and the agents available to the
     * logged-in user.
     */
    @RequestMapping(value = "/sales-entries")
    public ModelAndView salesEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SalesAgentManager manager = new SalesAgentManager())
            {
                // Dates are formatted day/month/year with two-digit day and month, so the sixth
                // day of the third month becomes "06/03/" followed by the year.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                // The range starts one calendar month before today; minusMonths clamps to the last
                // valid day, so on day 31 of a month that follows a 30-day month the start is day
                // 30 of that previous month.
                LocalDate startDate = LocalDate.now().minusMonths(1);
                String start = startDate.format(dateTimeFormatter);
                String end = LocalDate.now().format(dateTimeFormatter);
                // Reads back the User that the login handler stored under "user" in the session.
                User user = (User) session.getAttribute("user");
                // A null name filter with the user's companies from getUserCompanies limits the
                // agent choices to those companies.
                List<SalesAgent> agents = manager.getSalesAgentsList(null, user.getUserCompanies());
                return new ModelAndView("sales-entries").addObject("agents", agents).addObject("startDate", start).addObject("endDate", end);
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Seven optional filters arrive as raw strings, start and end included; any date parsing is
     * left to SalesEntryControllerUtility. The two boolean arguments are passed as the fixed
     * values true and false from this endpoint.
     */
    @RequestMapping(value = "/sales-entries-list", produces = "application/json")
    public @ResponseBody String salesEntriesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String no, @RequestParam(required = false) String company, @RequestParam(required = false) String building, @RequestParam(required = false) String wing, @RequestParam(required = false) String start, @RequestParam(required = false) String end, @RequestParam(required = false) String agent) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entries-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryControllerUtility().salesEntriesListJson(no, company, building, wing, start, end, agent, true, false, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * The add form gets the same company-limited agent list as the sales-entries page, taken from
     * the session user, plus a new hex id.
     */
    @RequestMapping(value = "/add-sales-entry")
    public ModelAndView addSalesEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-sales-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SalesAgentManager manager = new SalesAgentManager())
            {
                User user = (User) session.getAttribute("user");
                List<SalesAgent> agents = manager.getSalesAgentsList(null, user.getUserCompanies());
                ModelAndView view = new ModelAndView("sales-entry-master");
                view.addObject("mode", "A");
                view.addObject("id", EntityBase.generateID().toHexString());
                view.addObject("agents", agents);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the entry and the user's agent list through two managers that share one
     * try-with-resources.
     */
    @RequestMapping(value = "/edit-sales-entry:{id}")
    public ModelAndView editSalesEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-sales-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SalesEntryManager manager = new SalesEntryManager(); SalesAgentManager salesAgentManager = new SalesAgentManager())
            {
                SalesEntry entry = manager.fromID(id);
                // An unknown entry id produces the error body "Invalid sales entry id: " plus the
                // id before the agent list is queried.
                if (entry == null)
                {
                    throw new RuntimeException("Invalid sales entry id: " + id);
                }

                User user = (User) session.getAttribute("user");
                List<SalesAgent> agents = salesAgentManager.getSalesAgentsList(null, user.getUserCompanies());
                ModelAndView view = new ModelAndView("sales-entry-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("entry", entry);
                view.addObject("agents", agents);
                // A new DrasatroPortalApplication instance is added to the model under "app",
                // giving the template access to that object's methods while it renders the entry.
                view.addObject("app", new DrasatroPortalApplication());
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Sales-entry saving is delegated with the raw request to
     * SalesEntryControllerUtility.saveSalesEntry.
     */
    @RequestMapping(value = "/save-sales-entry", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveSalesEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-sales-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryControllerUtility().saveSalesEntry(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through SalesEntryControllerUtility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-sales-entry:{id}", produces = "application/json")
    public @ResponseBody String deleteSalesEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-sales-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryControllerUtility().deleteSalesEntry(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Serves script text about buildings and flats built by
     * FlatControllerUtility.buildBuildingAndFlatsDetailsJS.
     */
    @RequestMapping(path = "/buildings-and-flats-details.js", produces = "application/javascript")
    public @ResponseBody String buildingsAndFlatsDetails(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buildings-and-flats-details.js", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatControllerUtility().buildBuildingAndFlatsDetailsJS();
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Same as the previous endpoint but calls the Full variant of the builder in
     * FlatControllerUtility.
     */
    @RequestMapping(path = "/buildings-and-flats-details-full.js", produces = "application/javascript")
    public @ResponseBody String buildingsAndFlatsDetailsFull(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buildings-and-flats-details-full.js", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new FlatControllerUtility().buildBuildingAndFlatsDetailsJSFull();
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Streams back a document that the browser posts to it as Base64 text, together with a file
     * name and a MIME type. Every failure, including a failed login, is caught here and answered
     * with a small HTML page showing an alert, so these errors never reach the class's JSON error
     * handler.
     */
    @RequestMapping(value = "/view-sales-entry-document", method = { RequestMethod.GET, RequestMethod.POST })
    public void viewSalesEntryDocument(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception
    {
        try
        {
            if (DrasatroPortalApplication.checkLogin(session) == false)
            {
                throw new RuntimeException("Not logged in");
            }

            // All three values come from request parameters; documentContent is expected to be
            // Base64 text.
            String content = request.getParameter("documentContent");
            String fileName = request.getParameter("documentFileName");
            String mimeType = request.getParameter("documentMimeType");
            // A missing or malformed documentContent makes the decoder throw, which lands in the
            // catch below and becomes an alert page.
            byte[] contentBytes = Base64.getDecoder().decode(content);
            // Image, video and PDF types are written without a Content-Disposition header, so the
            // browser handles them inline; the MIME check strips and lowercases first, so "
            // Image/PNG" counts as an image.
            if (mimeType != null && mimeType.strip().toLowerCase().startsWith("image/") == true)
            {
                response.setContentType(mimeType);
                response.setContentLength(contentBytes.length);
                response.getOutputStream().write(contentBytes);
            }
            else if (mimeType != null && mimeType.strip().toLowerCase().startsWith("video/") == true)
            {
                response.setContentType(mimeType);
                response.setContentLength(contentBytes.length);
                response.getOutputStream().write(contentBytes);
            }
            else if (mimeType != null && mimeType.strip().equalsIgnoreCase("application/pdf") == true)
            {
                response.setContentType(mimeType);
                response.setContentLength(contentBytes.length);
                response.getOutputStream().write(contentBytes);
            }
            else
            {
                // Any other type is sent with Content-Disposition set to attachment and the
                // supplied file name, so the browser offers it as a download under that name.
                response.setContentType(mimeType);
                response.setContentLength(contentBytes.length);
                response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                response.getOutputStream().write(contentBytes);
            }
        }
        catch (Throwable t)
        {
            String message = t.getMessage();
            if (message == null || message.strip().isEmpty() == true)
            {
                message = "Unspecified error";
            }

            // The message is passed through DrasatroPortalApplication.jsize before being placed
            // inside the quoted alert argument, and the page is sent as UTF-8 HTML.
            StringBuffer buffer = new StringBuffer("<html><head><title>Error</title></head><body><script type = \"text/javascript\">");
            buffer.append("alert ( \"" + DrasatroPortalApplication.jsize(message) + "\" ) ;</script></body></html>");
            response.setContentType("text/html");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(buffer.toString());
        }
    }

    /**
     * Admin menu page; accepts GET and POST and renders with an empty model.
     */
    @RequestMapping(value = "/admin", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView admin(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("admin", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("admin");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Masters menu page with the same login-or-redirect handling and no model data.
     */
    @RequestMapping(value = "/masters", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView masters(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("masters", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("masters");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Sales menu page, rendered without model data.
     */
    @RequestMapping(value = "/sales", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView sales(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("sales");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Accounts-entries menu page, rendered without model data.
     */
    @RequestMapping(value = "/accounts-entries", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView accountsEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("accounts-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("accounts-entries");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Renders the sales-entry-buyer-master template directly, with no entity or mode in the model.
     */
    @RequestMapping(value = "/sales-entry-buyer-master", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView salesEntryBuyerMaster(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entry-buyer-master", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("sales-entry-buyer-master");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Approval page with the same default range as the sales-entries page, one month back to today
     * in dd/MM/yyyy text, but without an agent list and with no manager opened.
     */
    @RequestMapping(value = "/approve-sales-entries", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView approveSalesEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("approve-sales-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
            LocalDate startDate = LocalDate.now().minusMonths(1);
            String start = startDate.format(dateTimeFormatter);
            String end = LocalDate.now().format(dateTimeFormatter);
            return new ModelAndView("approve-sales-entries").addObject("startDate", start).addObject("endDate", end);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Same seven optional filters and the same fixed boolean arguments as sales-entries-list, sent
     * to SalesEntryApprovalControllerUtility instead.
     */
    @RequestMapping(value = "/sales-entries-approval-list", produces = "application/json")
    public @ResponseBody String approveSalesEntriesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String no, @RequestParam(required = false) String company, @RequestParam(required = false) String building, @RequestParam(required = false) String wing, @RequestParam(required = false) String start, @RequestParam(required = false) String end, @RequestParam(required = false) String agent) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entries-approval-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryApprovalControllerUtility().salesEntriesListJson(no, company, building, wing, start, end, agent, true, false, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Read-only detail page for one sales entry; the access-log label is the fixed
     * "sales-entry-details" without the id.
     */
    @RequestMapping(value = "/sales-entry-details:{id}", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView salesEntryDetails(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entry-details", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SalesEntryManager salesEntryManager = new SalesEntryManager())
            {
                // The result of fromID goes into the model directly, with no lookup check as in
                // the edit handlers.
                SalesEntry entry = salesEntryManager.fromID(id);
                ModelAndView view = new ModelAndView("sales-entry-details");
                view.addObject("entry", entry);
                // As in the edit page, a new DrasatroPortalApplication instance is offered to the
                // template under "app".
                view.addObject("app", new DrasatroPortalApplication());
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Approves the entry named in the path; the session goes to the utility with the id, and its
     * JSON text is returned.
     */
    @RequestMapping(value = "/approve-sales-entry:{id}", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    public @ResponseBody String approveSalesEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("approve-sales-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryApprovalControllerUtility().approveSalesEntry(id, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Rejection takes no path id; everything, including which entry is meant, is read from the
     * request by rejectSalesEntryApproval.
     */
    @RequestMapping(value = "/reject-sales-entry-approval", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    public @ResponseBody String rejectSalesEntryApproval(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("reject-sales-entry-approval", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SalesEntryApprovalControllerUtility().rejectSalesEntryApproval(request);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * SMTP configurations page with an empty model.
     */
    @RequestMapping(value = "/smtp-configurations")
    public ModelAndView smtpConfigurations(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("smtp-configurations", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("smtp-configurations");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Optional name filter passed to SMTPConfigurationControllerUtility for the JSON list.
     */
    @RequestMapping(value = "/smtp-configurations-list", produces = "application/json")
    public @ResponseBody String smtpConfigurationsList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String name) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("smtp-configurations-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SMTPConfigurationControllerUtility().smtpConfigurationsListJson(name);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * SMTP configuration form in add mode with a new hex id.
     */
    @RequestMapping(value = "/add-smtp-configuration")
    public ModelAndView addSMTPConfiguration(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-smtp-configuration", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("smtp-configuration-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the SMTP configuration by path id and shows it under "config" in edit mode.
     */
    @RequestMapping(value = "/edit-smtp-configuration:{id}")
    public ModelAndView editSMTPConfiguration(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-smtp-configuration:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SMTPConfigurationManager manager = new SMTPConfigurationManager())
            {
                SMTPConfiguration config = manager.fromID(id);
                // An unknown id gives the error body "Invalid smtp configuration id: " plus the
                // id.
                if (config == null)
                {
                    throw new RuntimeException("Invalid smtp configuration id: " + id);
                }

                ModelAndView view = new ModelAndView("smtp-configuration-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("config", config);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Saving is delegated with the raw request to SMTPConfigurationControllerUtility.
     */
    @RequestMapping(value = "/save-smtp-configuration", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveSMTPConfiguration(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-smtp-configuration", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SMTPConfigurationControllerUtility().saveSMTPConfiguration(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through SMTPConfigurationControllerUtility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-smtp-configuration:{id}", produces = "application/json")
    public @ResponseBody String deleteSMTPConfiguration(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-smtp-configuration:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new SMTPConfigurationControllerUtility().deleteSMTPConfiguration(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Email-format page: it always lists the SMTP configurations and every AppEvent constant, and
     * when an event is named it also loads that event's stored configuration.
     */
    @RequestMapping(value = "/email-formats")
    public ModelAndView appEventConfigurations(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String event) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("email-formats", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (SMTPConfigurationManager smtpConfigurationManager = new SMTPConfigurationManager())
            {
                // A null filter is passed, and the result is exposed to the template under the
                // short key "smtp".
                List<SMTPConfiguration> smtpConfigurations = smtpConfigurationManager.getSMTPConfigurationsList(null);
                ModelAndView view = new ModelAndView("email-formats");
                view.addObject("smtp", smtpConfigurations);
                view.addObject("events", AppEvent.values());
                // The event parameter is optional; a blank value is treated like an absent one, so
                // only the lists are shown.
                if (event != null && event.strip().isEmpty() == false)
                {
                    // valueOf needs the exact constant name after stripping; an unknown or
                    // differently cased name throws IllegalArgumentException, which the error
                    // method answers with a 500 body.
                    AppEvent appEvent = AppEvent.valueOf(event.strip());
                    // The raw event parameter, not the stripped one, is what goes into the model
                    // under "event".
                    view.addObject("event", event);
                    try (AppEventConfigurationManager manager = new AppEventConfigurationManager())
                    {
                        AppEventConfiguration config = manager.getConfigurationForEvent(appEvent);
                        // The "config" key is added only when a stored configuration exists, so
                        // for an event with none the template sees no such key.
                        if (config != null)
                        {
                            view.addObject("config", config);
                        }
                    }
                }

                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Builds an AppEventConfiguration from the request fields with fromRequest, saves it through
     * the manager and renders the save-email-format template; the manager is closed after saving.
     */
    @RequestMapping(path = "/save-email-format", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveEmailFormat(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-email-format", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (AppEventConfigurationManager manager = new AppEventConfigurationManager())
            {
                AppEventConfiguration appEventConfiguration = new AppEventConfiguration().fromRequest(request);
                manager.saveAppEvent(appEventConfiguration);
                return new ModelAndView("save-email-format");
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Pre-registration accounts entries page with an empty model.
     */
    @RequestMapping(path = "/pre-registration-accounts-entries", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView preRegistrationAccountsEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("pre-registration-accounts-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("pre-registration-accounts-entries");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Five optional filters (flatNo, company, building, wing, flat) and the session go to
     * PreRegistrationAccountsEntryControllerUtility for the JSON list.
     */
    @RequestMapping(path = "/pre-registration-accounts-entries-list", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    public @ResponseBody String preRegistrationAccountsEntriesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String flatNo, @RequestParam(required = false) String company, @RequestParam(required = false) String building, @RequestParam(required = false) String wing, @RequestParam(required = false) String flat) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("pre-registration-accounts-entries-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PreRegistrationAccountsEntryControllerUtility().preRegistrationAccountsEntriesListJson(flatNo, company, building, wing, flat, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Script text listing companies, buildings and flats for the pre-registration entry form,
     * answered for GET or POST.
     */
    @RequestMapping(path = "/sales-entries-buildings-flats-list.js", produces = "application/javascript", method = { RequestMethod.GET, RequestMethod.POST })
    public @ResponseBody String salesEntriesBuildingsAndFlatsListJS(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("sales-entries-buildings-flats-list.js", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            // Edit mode is on when the edit parameter is present and non-empty; it is not
            // stripped, so "?edit=%20" counts as edit mode.
            boolean edit = request.getParameter("edit") != null && request.getParameter("edit").isEmpty() == false;
            ObjectId existingID = null;
            // The id parameter is read only in edit mode, so "?id=..." without edit is ignored and
            // existingID stays null.
            if (edit == true)
            {
                String id = request.getParameter("id");
                if (id != null && id.strip().isEmpty() == false)
                {
                    // The ObjectId constructor rejects text that is not a valid hex id by throwing
                    // IllegalArgumentException, which reaches the error method.
                    existingID = new ObjectId(id);
                }
            }
            return new PreRegistrationAccountsEntryControllerUtility().companiesBuildingsAndFlatsListJson(edit, existingID, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Pre-registration entry form in add mode with a new hex id.
     */
    @RequestMapping(value = "/add-pre-registration-account-entry")
    public ModelAndView addPreRegistrationAccountEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-pre-registration-account-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("pre-registration-account-entry-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the entry through PreRegistrationPaymentEntryManager and shows it under "entry" in
     * edit mode.
     */
    @RequestMapping(value = "/edit-pre-registration-account-entry:{id}")
    public ModelAndView editPreRegistrationAccountEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-pre-registration-account-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (PreRegistrationPaymentEntryManager manager = new PreRegistrationPaymentEntryManager())
            {
                PreRegistrationPaymentEntry entry = manager.fromID(id);
                // An unknown id produces the error body "Invalid entry id: " plus the id.
                if (entry == null)
                {
                    throw new RuntimeException("Invalid entry id: " + id);
                }

                ModelAndView view = new ModelAndView("pre-registration-account-entry-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("entry", entry);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Saving is delegated with the raw request to PreRegistrationAccountsEntryControllerUtility.
     */
    @RequestMapping(value = "/save-pre-registration-accounts-entry", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView savePreRegistrationAccountsEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-pre-registration-accounts-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PreRegistrationAccountsEntryControllerUtility().savePreRegistrationAccountsEntry(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through the pre-registration utility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-pre-registration-accounts-entry:{id}", produces = "application/json")
    public @ResponseBody String deletePreRegistrationAccountsEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-pre-registration-accounts-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PreRegistrationAccountsEntryControllerUtility().deletePreRegistrationAccountsEntry(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Post-registration accounts entries page with an empty model.
     */
    @RequestMapping(path = "/post-registration-accounts-entries", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView postRegistrationAccountsEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("post-registration-accounts-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("post-registration-accounts-entries");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Same five optional filters and session as the pre-registration list, sent to
     * PostRegistrationAccountsEntryControllerUtility.
     */
    @RequestMapping(path = "/post-registration-accounts-entries-list", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    public @ResponseBody String postRegistrationAccountsEntriesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String flatNo, @RequestParam(required = false) String company, @RequestParam(required = false) String building, @RequestParam(required = false) String wing, @RequestParam(required = false) String flat) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("post-registration-accounts-entries-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PostRegistrationAccountsEntryControllerUtility().postRegistrationAccountsEntriesListJson(flatNo, company, building, wing, flat, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Same edit and id handling as the pre-registration script endpoint: edit mode needs a
     * non-empty edit parameter, and only then is id parsed into an ObjectId.
     */
    @RequestMapping(path = "/post-registration-accounts-entries-buildings-flats-list.js", produces = "application/javascript", method = { RequestMethod.GET, RequestMethod.POST })
    public @ResponseBody String postRegistrationAccountsEntriesBuildingsAndFlatsListJS(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("post-registration-accounts-entries-buildings-flats-list.js", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            boolean edit = request.getParameter("edit") != null && request.getParameter("edit").isEmpty() == false;
            ObjectId existingID = null;
            if (edit == true)
            {
                String id = request.getParameter("id");
                if (id != null && id.strip().isEmpty() == false)
                {
                    existingID = new ObjectId(id);
                }
            }
            return new PostRegistrationAccountsEntryControllerUtility().companiesBuildingsAndFlatsListJson(edit, existingID, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Post-registration entry form in add mode with a new hex id.
     */
    @RequestMapping(value = "/add-post-registration-account-entry")
    public ModelAndView addPostRegistrationAccountEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-post-registration-account-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("post-registration-account-entry-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the entry through PostRegistrationAccountsEntryManager and shows it under "entry" in
     * edit mode.
     */
    @RequestMapping(value = "/edit-post-registration-account-entry:{id}")
    public ModelAndView editPostRegistrationAccountEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-post-registration-account-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (PostRegistrationAccountsEntryManager manager = new PostRegistrationAccountsEntryManager())
            {
                PostRegistrationAccountsEntry entry = manager.fromID(id);
                // An unknown id produces the error body "Invalid entry id: " plus the id.
                if (entry == null)
                {
                    throw new RuntimeException("Invalid entry id: " + id);
                }

                ModelAndView view = new ModelAndView("post-registration-account-entry-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("entry", entry);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Saving is delegated with the raw request to PostRegistrationAccountsEntryControllerUtility.
     */
    @RequestMapping(value = "/save-post-registration-accounts-entry", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView savePostRegistrationAccountsEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-post-registration-accounts-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PostRegistrationAccountsEntryControllerUtility().savePostRegistrationAccountsEntry(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through the post-registration utility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-post-registration-accounts-entry:{id}", produces = "application/json")
    public @ResponseBody String deletePostRegistrationAccountsEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-post-registration-accounts-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new PostRegistrationAccountsEntryControllerUtility().deletePostRegistrationAccountsEntry(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Buyer-payments-received page with an empty model.
     */
    @RequestMapping(path = "/buyer-payments-received-entries", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView buyerPaymentsReceivedEntries(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buyer-payments-received-entries", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new ModelAndView("buyer-payments-received-entries");
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Forwards company, building, wing, flat, the start and end strings and the session to
     * BuyerPaymentsReceivedEntryControllerUtility; each absent filter is passed as null.
     */
    @RequestMapping(path = "/buyer-payments-received-entries-list", method = { RequestMethod.GET, RequestMethod.POST }, produces = "application/json")
    public @ResponseBody String buyerPaymentsReceivedEntriesList(HttpServletRequest request, HttpSession session, @RequestParam(required = false) String flatNo, @RequestParam(required = false) String company, @RequestParam(required = false) String building, @RequestParam(required = false) String wing, @RequestParam(required = false) String flat, @RequestParam(required = false) String start, @RequestParam(required = false) String end) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("buyer-payments-received-entries-list", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuyerPaymentsReceivedEntryControllerUtility().buyerPaymentsReceivedEntriesListJson(company, building, wing, flat, start, end, session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Script text listing companies, buildings and flats for the buyer-payment form, built from
     * the session with no edit or id parameters.
     */
    @RequestMapping(path = "/flats-list-for-buyer-payments-received.js", produces = "application/javascript", method = { RequestMethod.GET, RequestMethod.POST })
    public @ResponseBody String flatsListForBuyerPaymentsReceivedJS(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("flats-list-for-buyer-payments-received.js", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuyerPaymentsReceivedEntryControllerUtility().companiesBuildingsAndFlatsListJson(session);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Buyer-payment entry form in add mode with a new hex id.
     */
    @RequestMapping(value = "/add-buyer-payment-received-entry")
    public ModelAndView addBuyerPaymentReceivedEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("add-buyer-payment-received-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            ModelAndView view = new ModelAndView("buyer-payment-received-entry-master");
            view.addObject("mode", "A");
            view.addObject("id", EntityBase.generateID().toHexString());
            return view;
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Loads the entry through BuyerPaymentsReceivedEntryManager and shows it under "entry" in edit
     * mode.
     */
    @RequestMapping(value = "/edit-buyer-payment-received-entry:{id}")
    public ModelAndView editBuyerPaymentReceivedEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("edit-buyer-payment-received-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            try (BuyerPaymentsReceivedEntryManager manager = new BuyerPaymentsReceivedEntryManager())
            {
                BuyerPaymentReceivedEntry entry = manager.fromID(id);
                // An unknown id produces the error body "Invalid entry id: " plus the id.
                if (entry == null)
                {
                    throw new RuntimeException("Invalid entry id: " + id);
                }

                ModelAndView view = new ModelAndView("buyer-payment-received-entry-master");
                view.addObject("mode", "E");
                view.addObject("id", id);
                view.addObject("entry", entry);
                return view;
            }
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Saving is delegated with the raw request to BuyerPaymentsReceivedEntryControllerUtility.
     */
    @RequestMapping(value = "/save-buyer-payment-received-entry", method = { RequestMethod.GET, RequestMethod.POST })
    public ModelAndView saveBuyerPaymentReceivedEntry(HttpServletRequest request, HttpSession session) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("save-buyer-payment-received-entry", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuyerPaymentsReceivedEntryControllerUtility().saveBuyerPaymentReceivedEntry(request);
        }
        else
        {
            return new ModelAndView("redirect:login");
        }
    }

    /**
     * Delete by path id through the buyer-payment utility, answered with its JSON text.
     */
    @RequestMapping(path = "/delete-buyer-payment-received-entry:{id}", produces = "application/json")
    public @ResponseBody String deleteBuyerPaymentReceivedEntry(HttpServletRequest request, HttpSession session, @PathVariable String id) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("delete-buyer-payment-received-entry:" + id, request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuyerPaymentsReceivedEntryControllerUtility().deleteBuyerPaymentReceivedEntry(id);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Both flat and dateTime are required request parameters, so Spring rejects a request missing
     * either before this body runs; both are passed as raw strings to balancePaymentAmountForFlat.
     */
    @RequestMapping(path = "/balance-payment-amount-for-flat", produces = "application/json", method = { RequestMethod.GET, RequestMethod.POST })
    public @ResponseBody String balancePaymentAmountForFlat(HttpServletRequest request, HttpSession session, @RequestParam String flat, @RequestParam String dateTime) throws Exception
    {
        DrasatroPortalApplication.addAccessLog("balance-payment-amount-for-flat", request);
        if (DrasatroPortalApplication.checkLogin(session) == true)
        {
            return new BuyerPaymentsReceivedEntryControllerUtility().balancePaymentAmountForFlat(flat, dateTime);
        }
        else
        {
            throw new RuntimeException("Not logged in");
        }
    }

    /**
     * Renders the enc page and, when both action and data are non-blank, adds the result of
     * encrypting or decrypting data through the injected security factory.
     */
    @RequestMapping(value = "/enc")
    public ModelAndView enc(@RequestParam Map<String, String> params) throws Exception
    {
        ModelAndView view = new ModelAndView("enc");
        try
        {
            String action = params.containsKey("action") ? params.get("action") : null;
            String data = params.containsKey("data") ? params.get("data") : null;
            if (action != null && action.strip().isEmpty() == false && data != null && data.strip().isEmpty() == false)
            {
                // Only an action equal to "enc", ignoring case and surrounding spaces, encrypts;
                // any other non-blank action decrypts, so action=ENC encrypts and action=xyz
                // decrypts.
                String result = action.strip().equalsIgnoreCase("enc") ? securityFactory.encrypt(data) : securityFactory.decrypt(data);
                view.addObject("result", result);
            }
        }
        catch (Throwable t)
        {
            String msg = t.getMessage();
            if (msg == null || msg.strip().isEmpty() == true)
            {
                msg = "Unspecified Error";
            }

            view.addObject("error", msg);
        }
        return view;
    }

    /**
     * Handles any Throwable raised from this controller's handlers, including the "Not logged in"
     * and invalid-id exceptions. It prints the stack trace to standard error and replies with
     * status 500 and a PortalErrorWrapper body holding only the exception message.
     */
    @ExceptionHandler({ Throwable.class })
    public @ResponseBody ResponseEntity<PortalErrorWrapper> error(Throwable error)
    {
        error.printStackTrace();
        return ResponseEntity.internalServerError().body(new PortalErrorWrapper(error));
    }

    /**
     * Published as a bean from this controller: an InternalResourceViewResolver that wraps view
     * names with the "/templates" prefix and the ".html" suffix, while names starting with
     * redirect: are sent as redirects.
     */
    @Bean
    public ViewResolver viewResolver()
    {
        InternalResourceViewResolver viewResolver = new InternalResourceViewResolver();
        viewResolver.setPrefix("/templates");
        viewResolver.setSuffix(".html");
        return viewResolver;
    }

    /**
     * Body type for error responses; it carries only the message text, so an exception without a
     * message produces a null error value.
     */
    public static class PortalErrorWrapper
    {
        private String error = null;

        public PortalErrorWrapper(Throwable error)
        {
            this.error = error.getMessage();
        }

        /**
         * The getter exposes the message as the "error" property when the wrapper is serialized
         * into the response body.
         */
        public String getError()
        {
            return error;
        }

        public void setError(String error)
        {
            this.error = error;
        }
    }
}

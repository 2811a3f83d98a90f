/*
 * Package-private helper behind the SMTP configuration pages. It builds a JSON list of
 * configurations, each row carrying its own dropdown menu markup, saves a configuration parsed
 * from request parameters into a result view, and deletes a configuration by id, returning a JSON
 * map. Each method opens its own SMTPConfigurationManager in try-with-resources, so the manager is
 * closed whether the method returns or throws. Listing lets exceptions propagate to the caller,
 * while saving and deleting catch every Throwable and report it in their output instead.
 */
package drasatro.portal.controllers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.SMTPConfiguration;
import drasatro.portal.managers.SMTPConfigurationManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

class SMTPConfigurationControllerUtility {


    /**
     * Row shape written out by streamedJsonFromList; its fields are only assigned here and read
     * when the list is serialized by class, which the suppression covers.
     */
    private static class SMTPConfigurationsListResponse {

        @SuppressWarnings("unused") 
        private String configurationID=null, configurationName=null, server=null, 
            securityType=null, userName=null, menu=null;
    }


    /**
     * The name argument goes to the manager as a filter, and a null or empty result short-circuits
     * to the literal "[]" without building any menus.
     */
    String smtpConfigurationsListJson(String name) throws Exception {
        try (var manager = new SMTPConfigurationManager()) {
            var configurationList = manager.getSMTPConfigurationsList(name);
            if(configurationList == null || configurationList.isEmpty()) return "[]";
            
            var list = new ArrayList<SMTPConfigurationsListResponse>();
            for(var configuration: configurationList) {
                var response = new SMTPConfigurationsListResponse();
                // The ObjectId's hex form becomes the row id and is also embedded in the menu type
                // and data attributes, so a client menu action maps back to its record, e.g. menu
                // type "smtp-configurations-menu-" followed by 24 hex characters.
                var configurationID = configuration.getId().toHexString();
                response.configurationName = DrasatroPortalApplication.htmlEncode(configuration.getConfigurationName());
                response.configurationID = configurationID;
                // A missing security type stays null in the row instead of calling toString on
                // null.
                response.securityType = configuration.getSecurityType() != null ? configuration.getSecurityType().toString() : null;
                response.server = DrasatroPortalApplication.htmlEncode(configuration.getServer());
                response.userName = DrasatroPortalApplication.htmlEncode(configuration.getUserName());

                var menu = new ListDropdownMenu()
                    .withButtonIcon("arrow_drop_down")
                    .withMenuType("smtp-configurations-menu-"+configurationID);
                
                var editEntry = new ListDropdownMenuEntry("Edit configuration \""+configuration.getConfigurationName()+"\"")
                        .setAttribute("data-configuration-id", configurationID)
                        .setAttribute("data-menu-type", "edit-configuration");
                var deleteEntry = new ListDropdownMenuEntry("Delete configuration \""+configuration.getConfigurationName()+"\"")
                    .setAttribute("data-configuration-id", configurationID)
                    .setAttribute("data-configuration-name", configuration.getConfigurationName())
                    .setAttribute("data-menu-type", "delete-configuration");
                // Two entries, edit then delete, share the same configuration id attribute and
                // differ only by data-menu-type.
                menu = menu.withEntries(List.of(editEntry, deleteEntry));

                response.menu = menu.build();
                list.add(response);
            }

            return DrasatroPortalApplication.streamedJsonFromList(list, SMTPConfigurationsListResponse.class);
        }
        
    }

    ModelAndView saveSMTPConfiguration(final HttpServletRequest request) throws Exception {
        var view = new ModelAndView("save-smtp-configuration");
        try (var manager = new SMTPConfigurationManager()) {
            
            // "A" adds a new configuration, any other mode edits an existing one
            String mode = request.getParameter("mode");
            if(mode == null || mode.strip().isEmpty()) mode = "A";

            // The entity is parsed from the request before the mode is checked, so add and edit
            // receive the same parsed object.
            var config = new SMTPConfiguration().fromRequest(request);
            
            if(mode.strip().equalsIgnoreCase("A")) manager.addSMTPConfiguration(config);
            else manager.editSMTPConfiguration(config);


            // Reached only if the add or edit call did not throw; on failure the view carries
            // "error" and no "configurationName".
            view.addObject("configurationName", config.getConfigurationName());

            

        } catch (Throwable t) {
            view.addObject("error", t.getMessage());
        }
        return view;
    }

    String deleteSMTPConfiguration(String id) {
        var map = new HashMap<String, String>();

        try(var manager = new SMTPConfigurationManager()) {
            // The record is looked up first so that an unknown id becomes an error and the name
            // for the success message is read before the record is removed.
            var config = manager.fromID(id);
            if(config == null) throw new Exception("Invalid smtp configuration id: "+id);

            manager.deleteSMTPConfiguration(id);

            String msg = "SMTP configuration \""+config.getConfigurationName()+"\" deleted successfully";
            map.put("result", msg);
            
        } catch (Throwable t) {
            String msg = t.getMessage();
            // An exception with a null or blank message still produces a readable error text.
            if(msg == null || msg.strip().isEmpty()) msg = "Unspecified Error";
            map.put("error", msg);
        }

        // The map holds "result" after a successful delete and "error" after any failure,
        // serialized with the application's default Gson.
        var gson = DrasatroPortalApplication.defaultGson();
        return gson.toJson(map);
    }
}

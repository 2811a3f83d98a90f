/*
 * Backs the company administration screens. It builds JSON table rows for companies matching a
 * name filter, each row with an edit and delete menu, saves a company from submitted form fields
 * in add or edit mode, and deletes a company by id with a JSON result. Each method opens and
 * closes its own CompanyManager. Save and delete turn any Throwable into an "error" value rather
 * than throwing.
 */
package drasatro.portal.controllers;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.web.servlet.ModelAndView;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.entities.Company;
import drasatro.portal.entities.RecordLoggingInfo;
import drasatro.portal.managers.CompanyManager;
import drasatro.portal.util.ui.ListDropdownMenu;
import drasatro.portal.util.ui.ListDropdownMenuEntry;

@SuppressWarnings("deprecation")
class CompanyControllerUtility 
{
	protected CompanyControllerUtility() { }
	
	/**
	 * One row of the companies table; its fields are read only through Gson serialization.
	 */
	@SuppressWarnings("unused")
	private static class CompaniesListResponse
	{
		private String companyID = null;
		private String companyName = null;
		private String address = null;
		private String rera = null;
		private String gst = null;
		private String contact = null;
		private String email = null;
		private String menu = null;
	}
	
	/**
	 * The name filter is passed straight to getCompaniesList. Text fields are HTML-encoded, and a
	 * null or empty result gives "[]".
	 */
	public String companiesListJson(String name) throws Exception 
	{
		try (var companyManager = new CompanyManager())
		{
			List<Company> companiesList = companyManager.getCompaniesList(name);
			if((companiesList != null) && !companiesList.isEmpty())
			{
				List<CompaniesListResponse> list = new ArrayList<>(companiesList.size());
				for(Company compObject: companiesList)
				{
					CompaniesListResponse entry = new CompaniesListResponse();
					entry.address = DrasatroPortalApplication.htmlEncode(compObject.fullAddress());
					entry.companyID = compObject.getId().toHexString();
					entry.companyName = DrasatroPortalApplication.htmlEncode(compObject.getCompanyName());
					entry.email = DrasatroPortalApplication.htmlEncode(compObject.getEmail());
					entry.rera = DrasatroPortalApplication.htmlEncode(compObject.getReraNumber());
					entry.gst = DrasatroPortalApplication.htmlEncode(compObject.getCompanyGST());
					entry.contact = DrasatroPortalApplication.htmlEncode(compObject.getCompanyContact());
					
					// Build the dropdown menu.
					var menu = new ListDropdownMenu();
					// Appending the company id makes each row's menu type unique.
					menu = menu.withButtonIcon("arrow_drop_down").withMenuType("companies-menu-" + compObject.getId().toHexString());
					
					// The "data-menu-type" will be used in JS code to identify the menu to handle.
					ListDropdownMenuEntry editEntry = new ListDropdownMenuEntry("Edit company \"" + compObject.getCompanyName() + "\"")
							.setAttribute("data-company-id", compObject.getId().toHexString())
							.setAttribute("data-menu-type", "edit-company");
					
					// The company name travels as an attribute next to the id for the delete
					// action.
					ListDropdownMenuEntry deleteEntry = new ListDropdownMenuEntry("Delete company \"" + compObject.getCompanyName() + "\"")
							.setAttribute("data-company-id", compObject.getId().toHexString())
							.setAttribute("data-company-name", compObject.getCompanyName())
							.setAttribute("data-menu-type", "delete-company");
							
					menu = menu.withEntries(List.of(editEntry, deleteEntry));
					entry.menu = menu.build();
					list.add(entry);
				}
				
				return DrasatroPortalApplication.streamedJsonFromList(list, CompaniesListResponse.class);
			}
			else
				return "[]"; // Return an empty array
		}
	}
	
	/**
	 * A blank or missing mode, or "A" in any case, adds the company; anything else edits it. On
	 * success the view gets "companyName"; on failure it gets the exception message under "error".
	 */
	public ModelAndView saveCompany(HttpServletRequest request) 
	{
		ModelAndView view = new ModelAndView("save-company");

		try (CompanyManager companyManager = new CompanyManager())
		{	
			String mode = request.getParameter("mode");
			if(mode == null || mode.strip().isEmpty())
				mode = "A"; // A = ADD
			
			String id = request.getParameter("id");
			
			String companyName = request.getParameter("companyName");
			String address1 = request.getParameter("address1");
			String address2 = request.getParameter("address2");
			String address3 = request.getParameter("address3");
			String email = request.getParameter("email");
			String companyGST = request.getParameter("companyGST");
			String reraNumber = request.getParameter("reraNumber");
			String companyContact = request.getParameter("companyContact");
			
			// Blank optional fields become null so they are stored as absent rather than as empty
			// strings; non-blank values are stripped when set below.
			if((address1 != null) && address1.strip().isEmpty())
				address1 = null;
			
			if((address2 != null) && address2.strip().isEmpty())
				address2 = null;
			
			if((address3 != null) && address3.strip().isEmpty())
				address3 = null;
			
			if((email != null) && email.strip().isEmpty())
				email = null;
			
			if((companyGST != null) && companyGST.strip().isEmpty())
				companyGST = null;
			
			if((reraNumber != null) && reraNumber.strip().isEmpty())
				reraNumber = null;
			
			if((companyContact != null) && companyContact.strip().isEmpty())
				companyContact = null;
			
			// The id is parsed in add mode too, so the request must carry a valid hex ObjectId in
			// both modes; an invalid id throws and is reported under "error".
			ObjectId companyID = new ObjectId(id);
		
			Company company = new Company();
			company.setAddress1( (address1 != null)? address1.strip(): null );
			company.setAddress2( (address2 != null)? address2.strip() : null );
			company.setAddress3( (address3 != null)? address3.strip(): null );
			// companyName is stripped without a null check, so a missing name fails here and is
			// reported under "error".
			company.setCompanyName(companyName.strip());
			company.setEmail( (email != null)? email.strip(): null );
			company.setId(companyID);
			company.setRecordLoggingInfo(RecordLoggingInfo.fromRequest(request));
			company.setCompanyGST( (companyGST != null)? companyGST.strip(): null );
			company.setReraNumber( (reraNumber != null)? reraNumber.strip(): null );
			company.setCompanyContact( (companyContact != null)? companyContact.strip(): null );
			
			if(mode.strip().equalsIgnoreCase("A"))
				companyManager.addCompany(company);
			else
				companyManager.editCompany(company);
			
			// If we reached here, then the company has been successfully saved to the database.
			view.addObject("companyName", companyName);
		}
		catch(Throwable t)
		{ view.addObject("error", t.getMessage()); }
		
		return view;
	}

	/**
	 * Looks the company up first so its name can go into the message, e.g. Company "X" deleted
	 * successfully. An unknown id reports "Invalid company id", and a null or blank error message
	 * becomes "Unspecified Error".
	 */
	String deleteCompany(String id) 
	{
		Map<String, String> map = new HashMap<>();
		try (var companyManager = new CompanyManager())
		{
			Company company = companyManager.fromID(id);
			if(company == null)
				throw new Exception("Invalid company id: " + id);
		
			companyManager.deleteCompany(id);
			String msg = "Company \"" + company.getCompanyName() + "\" deleted successfully";
			map.put("result", msg);
		}
		catch(Throwable t)
		{
			String msg = t.getMessage();
			if((msg == null) || msg.strip().isEmpty())
				msg = "Unspecified Error";
			
			map.put("error", msg);
		}
		
		Gson gson = DrasatroPortalApplication.defaultGson();
		return gson.toJson(map);
	}
}

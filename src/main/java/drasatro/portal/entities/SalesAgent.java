/*
 * Holds a sales agent's name, email, contact, reraNumber and the ids of the companies assigned to
 * them, plus a separate list of Company objects. fromRequest rebuilds the agent from form
 * parameters, requires at least one assigned company and returns this. The agent's id comes from
 * the inherited entity base.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class SalesAgent extends EntityBase implements BuildableFromRequest <SalesAgent> {

	private static final long serialVersionUID = 6116016918841043929L;
	private String agentName = null;
	private String email = null;
	private String contact = null;
	private String reraNumber = null;
	private List <ObjectId> assignedCompanies = null;
	/**
	 * fromRequest leaves this list untouched, and nothing here keeps it in step with
	 * assignedCompanies.
	 */
	private List <Company> assignedCompanyObjects = null;

	public SalesAgent () {
	}

	public String getAgentName () {
		return agentName;
	}

	public void setAgentName (String agentName) {
		this.agentName = agentName;
	}

	public String getEmail () {
		return email;
	}

	public void setEmail (String email) {
		this.email = email;
	}

	public String getContact () {
		return contact;
	}

	public void setContact (String contact) {
		this.contact = contact;
	}

	public String getReraNumber () {
		return reraNumber;
	}

	public void setReraNumber (String reraNumber) {
		this.reraNumber = reraNumber;
	}

	public List <ObjectId> getAssignedCompanies () {
		return assignedCompanies;
	}

	public void setAssignedCompanies (List <ObjectId> assignedCompanies) {
		this.assignedCompanies = assignedCompanies;
	}

	public List <Company> getAssignedCompanyObjects () {
		return assignedCompanyObjects;
	}

	public void setAssignedCompanyObjects (List <Company> assignedCompanyObjects) {
		this.assignedCompanyObjects = assignedCompanyObjects;
	}

	@Override
	public SalesAgent fromRequest (final HttpServletRequest request) {
		final String id = request.getParameter("id");
		final String agentName = request.getParameter("agentName");
		String email = request.getParameter("email");
		// Blank email and contact values become null instead of empty strings.
		if (email != null && email.strip().isEmpty()) email = null;
		final String reraNumber = request.getParameter("reraNumber");
		String contact = request.getParameter("contact");
		if (contact != null && contact.strip().isEmpty()) contact = null;
		// Every value of a repeated parameter is returned, so two selected companies give two ids.
		final String[] assignedCompaniesValues = request.getParameterValues("assignedCompanies");
		// This check, the id parsing in the loop and the id parse below all run before any field
		// is assigned. A failure there leaves the agent unchanged.
		if (assignedCompaniesValues == null || assignedCompaniesValues.length == 0) throw new RuntimeException("You have not assigned any company to this agent");
		final ArrayList <ObjectId> assignedCompanies = new ArrayList <>(assignedCompaniesValues.length);
		// Each value is stripped and parsed; an invalid hex id throws IllegalArgumentException,
		// and duplicate ids are kept.
		for (final String assignedCompany: assignedCompaniesValues) assignedCompanies.add(new ObjectId(assignedCompany.strip()));

		this.id = new ObjectId(id.strip());
		this.contact = contact != null? contact.strip(): null;
		this.email = email != null? email.strip(): null;
		this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
		// agentName and reraNumber are required, and a missing one throws NullPointerException.
		// They have no blank-to-null step, so a blank value is stored as an empty string.
		this.agentName = agentName.strip();
		this.assignedCompanies = assignedCompanies;
		this.reraNumber = reraNumber.strip();
		return this;
	}

}

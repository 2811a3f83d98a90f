/*
 * Represents one flat sale: the company, building and flat it concerns, its buyers, charges,
 * agents, registration details and approval state. fromRequest refills this same instance from
 * form parameters and returns it. It sets the stored IDs, amounts and registration details, and
 * builds the buyers with their decoded document attachments. The resolved Company, Building, Flat,
 * SalesAgent and approving User objects are not set by fromRequest; they must be attached through
 * setters before resolveBody or salesAgents() can use them. resolveBody then fills a text template
 * with this sale's values, looking up the creator through a UserManager.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import org.bson.BsonBinarySubType;
import org.bson.types.Binary;
import org.bson.types.ObjectId;

import drasatro.portal.DrasatroPortalApplication;
import drasatro.portal.managers.UserManager;

public class SalesEntry extends EntityBase implements BuildableFromRequest<SalesEntry> {
	
	/**
	 * fromRequest turns the submitted text into a constant with valueOf after stripping, so the
	 * value must match a constant name exactly; "joint" or an unknown name throws
	 * IllegalArgumentException.
	 */
	public static enum SaleType {
		INDIVIDUAL,
		JOINT,
		COMPANY
	}
	private static final long serialVersionUID = 8418009691559489101L;
	/**
	 * Each ...ID field holds the stored reference that fromRequest fills. The matching ...Object
	 * field next to it starts null and must be set through its setter before resolveBody runs.
	 */
	private ObjectId companyID = null;
	private Company companyObject = null;
	private ObjectId buildingID = null;
	private Building buildingObject = null;
	private ObjectId flatID = null;
	private Flat flatObject = null;
	/**
	 * fromRequest sets this from a dd/MM/yyyy value at the start of that day, so its time part is
	 * midnight.
	 */
	private LocalDateTime salesDate = null;
	private SaleType saleType = null;
	/**
	 * fromRequest always stores a list here, empty when no buyer-name- parameters were sent;
	 * buyerNames treats null and empty alike.
	 */
	private List<Buyer> buyers = null;
	private double ratePerSqFt = 0.0;
	private double infraCharges = 0.0;
	/**
	 * Each Applicable flag gates its amount: fromRequest parses the amount only when the flag is
	 * on and otherwise stores 0.0.
	 */
	private boolean gstApplicable = false;
	private double gstAmount = 0.0;
	private boolean stampDutyApplicable = false;
	private double stampDutyAmount = 0.0;
	private boolean registrationChargesApplicable = false;
	private double registrationCharges = 0.0;
	/**
	 * Stored as submitted; nothing in this class adds the rate, infra charges, GST, stamp duty or
	 * registration charges together to derive it.
	 */
	private double totalAmount = 0.0;
	/**
	 * Agent IDs from the form, null rather than empty when none were selected. salesAgentsObjects
	 * holds the resolved agents that salesAgents() reads.
	 */
	private List<ObjectId> salesAgents = null;
	private List<SalesAgent> salesAgentsObjects = null;
	private double commissionAmount = 0.0;
	private boolean registrationDone = false;
	/**
	 * fromRequest fills registrationDate and registrationNumber only when registrationDone is true
	 * and leaves them null otherwise.
	 */
	private LocalDateTime registrationDate = null;
	private String registrationNumber = null;
	private double bookingAmount = 0.0;
	private String notes = null;
	/**
	 * fromRequest does not touch the approval fields, so an instance it refills keeps whatever
	 * approval state it already had. resolveBody needs approvalDate and approvedByUser whenever
	 * approved is true.
	 */
	private boolean approved = false;
	private LocalDateTime approvalDate = null;
	private ObjectId approvedBy = null;
	private User approvedByUser = null;
	public ObjectId getCompanyID() {
		return companyID;
	}
	public void setCompanyID(ObjectId companyID) {
		this.companyID = companyID;
	}
	public Company getCompanyObject() {
		return companyObject;
	}
	public void setCompanyObject(Company companyObject) {
		this.companyObject = companyObject;
	}
	public ObjectId getBuildingID() {
		return buildingID;
	}
	public void setBuildingID(ObjectId buildingID) {
		this.buildingID = buildingID;
	}
	public Building getBuildingObject() {
		return buildingObject;
	}
	public void setBuildingObject(Building buildingObject) {
		this.buildingObject = buildingObject;
	}
	public ObjectId getFlatID() {
		return flatID;
	}
	public void setFlatID(ObjectId flatID) {
		this.flatID = flatID;
	}
	public Flat getFlatObject() {
		return flatObject;
	}
	public void setFlatObject(Flat flatObject) {
		this.flatObject = flatObject;
	}
	public LocalDateTime getSalesDate() {
		return salesDate;
	}
	public void setSalesDate(LocalDateTime salesDate) {
		this.salesDate = salesDate;
	}
	public SaleType getSaleType() {
		return saleType;
	}
	public void setSaleType(SaleType saleType) {
		this.saleType = saleType;
	}
	public List<Buyer> getBuyers() {
		return buyers;
	}
	public void setBuyers(List<Buyer> buyers) {
		this.buyers = buyers;
	}
	public double getRatePerSqFt() {
		return ratePerSqFt;
	}
	public void setRatePerSqFt(double ratePerSqFt) {
		this.ratePerSqFt = ratePerSqFt;
	}
	public double getInfraCharges() {
		return infraCharges;
	}
	public void setInfraCharges(double infraCharges) {
		this.infraCharges = infraCharges;
	}
	public boolean isGstApplicable() {
		return gstApplicable;
	}
	public void setGstApplicable(boolean gstApplicable) {
		this.gstApplicable = gstApplicable;
	}
	public double getGstAmount() {
		return gstAmount;
	}
	public void setGstAmount(double gstAmount) {
		this.gstAmount = gstAmount;
	}
	public boolean isStampDutyApplicable() {
		return stampDutyApplicable;
	}
	public void setStampDutyApplicable(boolean stampDutyApplicable) {
		this.stampDutyApplicable = stampDutyApplicable;
	}
	public double getStampDutyAmount() {
		return stampDutyAmount;
	}
	public void setStampDutyAmount(double stampDutyAmount) {
		this.stampDutyAmount = stampDutyAmount;
	}
	public boolean isRegistrationChargesApplicable() {
		return registrationChargesApplicable;
	}
	public void setRegistrationChargesApplicable(boolean registrationChargesApplicable) {
		this.registrationChargesApplicable = registrationChargesApplicable;
	}
	public double getRegistrationCharges() {
		return registrationCharges;
	}
	public void setRegistrationCharges(double registrationCharges) {
		this.registrationCharges = registrationCharges;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	public List<ObjectId> getSalesAgents() {
		return salesAgents;
	}
	public void setSalesAgents(List<ObjectId> salesAgents) {
		this.salesAgents = salesAgents;
	}
	public List<SalesAgent> getSalesAgentsObjects() {
		return salesAgentsObjects;
	}
	public void setSalesAgentsObjects(List<SalesAgent> salesAgentsObjects) {
		this.salesAgentsObjects = salesAgentsObjects;
	}
	public double getCommissionAmount() {
		return commissionAmount;
	}
	public void setCommissionAmount(double commissionAmount) {
		this.commissionAmount = commissionAmount;
	}
	public boolean isRegistrationDone() {
		return registrationDone;
	}
	public void setRegistrationDone(boolean registrationDone) {
		this.registrationDone = registrationDone;
	}
	public LocalDateTime getRegistrationDate() {
		return registrationDate;
	}
	public void setRegistrationDate(LocalDateTime registrationDate) {
		this.registrationDate = registrationDate;
	}
	public String getRegistrationNumber() {
		return registrationNumber;
	}
	public void setRegistrationNumber(String registrationNumber) {
		this.registrationNumber = registrationNumber;
	}
	public double getBookingAmount() {
		return bookingAmount;
	}
	public void setBookingAmount(double bookingAmount) {
		this.bookingAmount = bookingAmount;
	}
	public boolean isApproved() {
		return approved;
	}
	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	public LocalDateTime getApprovalDate() {
		return approvalDate;
	}
	public void setApprovalDate(LocalDateTime approvalDate) {
		this.approvalDate = approvalDate;
	}
	public ObjectId getApprovedBy() {
		return approvedBy;
	}
	public void setApprovedBy(ObjectId approvedBy) {
		this.approvedBy = approvedBy;
	}	
	public User getApprovedByUser() {
		return approvedByUser;
	}
	public void setApprovedByUser(User approvedByUser) {
		this.approvedByUser = approvedByUser;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	/**
	 * Joins buyer names with a comma and a space; for example, buyers named A and B give "A, B".
	 * It returns null, not an empty string, for a null or empty list.
	 */
	public String buyerNames() {
		if(this.buyers == null || this.buyers.isEmpty()) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for(Buyer buyer : this.buyers) {
			list.add(buyer.getBuyerName());
		}
		return String.join(", ", list);
	}	
	/**
	 * Reads salesAgentsObjects, not the salesAgents ID list, so it returns null until the resolved
	 * agents have been set, even when IDs are present.
	 */
	public String salesAgents() {
		if(this.salesAgentsObjects == null || this.salesAgentsObjects.isEmpty()) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for(SalesAgent agent : this.salesAgentsObjects) {
			list.add(agent.getAgentName());
		}
		return String.join(", ", list);
	}
	/**
	 * Fills a text template's placeholders with this sale's values, each passed through
	 * DrasatroPortalApplication.htmlEncode. String.replace swaps every occurrence, not just the
	 * first. companyObject, buildingObject and flatObject must be set before the call.
	 */
	public String resolveBody(String input) {
		// The UserManager stays open for the whole method and is closed by try-with-resources; it
		// is used only for the creator lookup.
		try(UserManager userManager = new UserManager()) {
			String resolved = input;
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
			resolved = resolved.replace("[company]", DrasatroPortalApplication.htmlEncode(this.companyObject.getCompanyName()));
			resolved = resolved.replace("[building]", DrasatroPortalApplication.htmlEncode(this.buildingObject.getBuildingName()));
			resolved = resolved.replace("[flatno]", DrasatroPortalApplication.htmlEncode(this.flatObject.getFlatNo()));
			// Without logging info or a user ID, the [sales_entry_added_by] placeholder is left in
			// the text unchanged.
			if(this.recordLoggingInfo != null && this.recordLoggingInfo.getUserID() != null) {
				String entryCreatedBy = "";
				User user = userManager.fromID(this.recordLoggingInfo.getUserID());
				entryCreatedBy = user.getFullName();
				resolved = resolved.replace("[sales_entry_added_by]", DrasatroPortalApplication.htmlEncode(entryCreatedBy));
			}
			// When the entry is not approved, both approval placeholders are blanked so they never
			// appear raw. When it is approved, approvalDate is written as dd/MM/yyyy.
			if(approved) {
				resolved = resolved.replace("[sales_entry_approval_date]", DrasatroPortalApplication.htmlEncode(this.approvalDate.format(dateFormatter)));
				resolved = resolved.replace("[sales_entry_approved_by]", DrasatroPortalApplication.htmlEncode(this.approvedByUser.getFullName()));
			}else {
				resolved = resolved.replace("[sales_entry_approval_date]", "");
				resolved = resolved.replace("[sales_entry_approved_by]", "");
			}
			return resolved;
		}catch(Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	} 
	@Override 
	public SalesEntry fromRequest(HttpServletRequest request) {
		String id = request.getParameter("id");
		String companyID = request.getParameter("companyID");
		String buildingID = request.getParameter("buildingID");
		String flatID = request.getParameter("flat");
		String salesDateValue = request.getParameter("salesDate");
		String notes = request.getParameter("notes");
		// A notes value made only of whitespace is stored as null; any other value is stripped
		// when assigned at the end.
		if(notes != null && notes.strip().isEmpty()) {
			notes = null;
		}
		// The same formatter later parses registrationDate, so both dates must be slash-separated
		// day, month and year with a two-digit day and month.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(formatter);
		formatter = dateTimeFormatterBuilder.toFormatter();
		LocalDate localDate = LocalDate.parse(salesDateValue, formatter);
		LocalDateTime salesDate = localDate.atStartOfDay();
		String saleTypeValue = request.getParameter("saleType");
		SaleType saleType = SaleType.valueOf(saleTypeValue.strip());
		String ratePerSqFtValue = request.getParameter("ratePerSqFt");
		double ratePerSqFt = Double.parseDouble(ratePerSqFtValue.strip());
		// infraCharges and commissionAmount are optional: an absent or blank value leaves 0, but a
		// non-numeric value throws NumberFormatException.
		double infraCharges = 0;
		String infraChargesValue = request.getParameter("infraCharges");
		if(infraChargesValue != null && !infraChargesValue.strip().isEmpty()) {
			infraCharges = Double.parseDouble(infraChargesValue.strip());
		}
		// A flag counts as set only when its parameter, stripped, equals "1". For example,
		// gstApplicable=0 with gstAmount=500 stores a gstAmount of 0.0, while gstApplicable=1 with
		// no gstAmount throws NullPointerException.
		boolean gstApplicable = (request.getParameter("gstApplicable") != null && request.getParameter("gstApplicable").strip().equalsIgnoreCase("1"));
		double gstAmount = 0.0;
		if(gstApplicable) {
			String gstAmountValue = request.getParameter("gstAmount");
			gstAmount = Double.parseDouble(gstAmountValue.strip());
		}
		boolean stampDutyApplicable = (request.getParameter("stampDutyApplicable") != null && request.getParameter("stampDutyApplicable").strip().equalsIgnoreCase("1"));
		double stampDutyAmount = 0.0;
		if(stampDutyApplicable) {
			String stampDutyAmountValue = request.getParameter("stampDutyAmount");
			stampDutyAmount = Double.parseDouble(stampDutyAmountValue.strip());
		}
		boolean registrationChargesApplicable = (request.getParameter("registrationChargesApplicable") != null && request.getParameter("registrationChargesApplicable").strip().equals("1"));
		double registrationCharges = 0.0;
		if(registrationChargesApplicable) {
			String registrationChargesValue = request.getParameter("registrationCharges");
			registrationCharges = Double.parseDouble(registrationChargesValue.strip());
		}
		String totalAmountValue = request.getParameter("totalAmount");
		double totalAmount = Double.parseDouble(totalAmountValue.strip());
		String bookingAmountValue = request.getParameter("bookingAmount");
		double bookingAmount = Double.parseDouble(bookingAmountValue.strip());
		List<ObjectId> salesAgents = null;
		// Each selected agent value must be a valid 24-character hex ObjectId string; otherwise
		// the ObjectId constructor throws IllegalArgumentException.
		String[] salesAgentValues = request.getParameterValues("salesAgents");
		if(salesAgentValues != null && salesAgentValues.length > 0) {
			salesAgents = new ArrayList<ObjectId>();
			for(String salesAgentValue : salesAgentValues) {
				salesAgents.add(new ObjectId(salesAgentValue));
			}
		}
		double commissionAmount = 0;
		String commissionAmountValue = request.getParameter("commissionAmount");
		if(commissionAmountValue != null && !commissionAmountValue.strip().isEmpty()) {
			commissionAmount = Double.parseDouble(commissionAmountValue.strip());
		}
		boolean registrationDone = (request.getParameter("registrationDone") != null && request.getParameter("registrationDone").strip().equalsIgnoreCase("1"));
		LocalDateTime registrationDate = null;
		String registrationNumber = null;
		// When registrationDone is set, registrationDate and registrationNumber become required,
		// and a missing registrationNumber throws NullPointerException on strip.
		if(registrationDone) {
			String registrationDateValue = request.getParameter("registrationDate");
			LocalDate registrationLocalDate = LocalDate.parse(registrationDateValue, formatter);
			registrationDate = registrationLocalDate.atStartOfDay();
			registrationNumber = request.getParameter("registrationNumber").strip();
		}
		ArrayList<Buyer> buyers = new ArrayList<Buyer>();
		Enumeration<String> keys = request.getParameterNames();
		// Document contents arrive as standard Base64 text; an invalid character makes decode
		// throw IllegalArgumentException.
		Base64.Decoder decoder = Base64.getDecoder();
		// each buyer is submitted as a "buyer-name-<id>" parameter, with its other fields keyed by the same id
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			if(key != null && !key.strip().isEmpty()) {
				// The text after the prefix becomes the buyer id that links the other parameters.
				// For example, buyer-name-2 pairs with buyer-city-2, pan-doc-content-2 and
				// board-resolution-doc-filename-2.
				if(key.strip().toLowerCase().startsWith("buyer-name-")) {
					String buyerID = key.replace("buyer-name-", "");
					String buyerName = request.getParameter(key);
					String buyerContact = request.getParameter("buyer-contact-"+buyerID);
					// Blank contact, email, address2 and address3 values become null. Address1,
					// city, pin code, state, PAN number and name are stripped unconditionally, so
					// each one must be present.
					if(buyerContact != null && buyerContact.strip().isEmpty()) {
						buyerContact = null;
					}
					String buyerEmail = request.getParameter("buyer-email-"+buyerID);
					if(buyerEmail != null && buyerEmail.strip().isEmpty()) {
						buyerEmail = null;
					}
					String address1 = request.getParameter("buyer-address1-"+buyerID);
					String address2 = request.getParameter("buyer-address2-"+buyerID);
					if(address2 != null && address2.strip().isEmpty()) {
						address2 = null;
					}
					String address3 = request.getParameter("buyer-address3-"+buyerID);
					if(address3 != null && address3.strip().isEmpty()) {
						address3 = null;
					}
					String city = request.getParameter("buyer-city-"+buyerID);
					String pinCode = request.getParameter("buyer-pincode-"+buyerID);
					String state = request.getParameter("buyer-state-"+buyerID);
					String panNo = request.getParameter("buyer-pan-"+buyerID);
					String aadhar = request.getParameter("buyer-aadhar-"+buyerID);
					String panDocContent = request.getParameter("pan-doc-content-"+buyerID);
					String panDocFileName = request.getParameter("pan-doc-filename-"+buyerID);
					String panDocMimeType = request.getParameter("pan-doc-mimetype-"+buyerID);
					String aadharDocContent = request.getParameter("aadhar-doc-content-"+buyerID);
					String aadharDocFileName = request.getParameter("aadhar-doc-filename-"+buyerID);
					String aadharDocMimeType = request.getParameter("aadhar-doc-mimetype-"+buyerID);
					String certOfIncDocContent = request.getParameter("cert-of-inc-doc-content-"+buyerID);
					String certOfIncDocFileName = request.getParameter("cert-of-inc-doc-filename-"+buyerID);
					String certOfIncDocMimeType = request.getParameter("cert-of-inc-doc-mimetype-"+buyerID);
					String boardResolutionDocContent = request.getParameter("board-resolution-doc-content-"+buyerID);
					String boardResolutionDocFileName = request.getParameter("board-resolution-doc-filename-"+buyerID);
					String boardResolutionDocMimeType = request.getParameter("board-resolution-doc-mimetype-"+buyerID);
					Attachment panDocument = null;
					Attachment aadharDocument = null;
					Attachment certificateofInCorporationDocument = null;
					Attachment boardResolutionDocument = null;
					// An attachment is built only when both its content and its file name are
					// non-blank. The MIME type is copied as given and may be null, and the decoded
					// bytes are wrapped as a BSON Binary of the generic binary subtype.
					if(panDocContent != null && !panDocContent.strip().isEmpty() && panDocFileName != null && !panDocFileName.strip().isEmpty()) {
						panDocument = new Attachment();
						panDocument.setFileName(panDocFileName);
						panDocument.setMimeType(panDocMimeType);
						panDocument.setContent(new Binary(BsonBinarySubType.BINARY, decoder.decode(panDocContent)));
					}
					if(aadharDocContent != null && !aadharDocContent.strip().isEmpty() && aadharDocFileName != null && !aadharDocFileName.strip().isEmpty()) {
						aadharDocument = new Attachment();
						aadharDocument.setFileName(aadharDocFileName);
						aadharDocument.setMimeType(aadharDocMimeType);
						aadharDocument.setContent(new Binary(BsonBinarySubType.BINARY, decoder.decode(aadharDocContent)));
					}
					if(certOfIncDocContent != null && !certOfIncDocContent.strip().isEmpty() && certOfIncDocFileName != null && !certOfIncDocFileName.strip().isEmpty()) {
						certificateofInCorporationDocument = new Attachment();
						certificateofInCorporationDocument.setFileName(certOfIncDocFileName);
						certificateofInCorporationDocument.setMimeType(certOfIncDocMimeType);
						certificateofInCorporationDocument.setContent(new Binary(BsonBinarySubType.BINARY, decoder.decode(certOfIncDocContent)));
					}
					if(boardResolutionDocContent != null && !boardResolutionDocContent.strip().isEmpty() && boardResolutionDocFileName != null && !boardResolutionDocFileName.strip().isEmpty()) {
						boardResolutionDocument = new Attachment();
						boardResolutionDocument.setFileName(boardResolutionDocFileName);
						boardResolutionDocument.setMimeType(boardResolutionDocMimeType);
						boardResolutionDocument.setContent(new Binary(BsonBinarySubType.BINARY, decoder.decode(boardResolutionDocContent)));
					}
					Buyer buyer = new Buyer();
					// aadhar is stored as submitted, with no stripping and no blank-to-null
					// handling, unlike the neighbouring fields.
					buyer.setAadhar(aadhar);
					buyer.setAadharDocument(aadharDocument);
					buyer.setAddress1(address1.strip());
					buyer.setAddress2(address2 != null ? address2.strip() : null);
					buyer.setAddress3(address3 != null ? address3.strip() : null);
					buyer.setBoardResolutionDocument(boardResolutionDocument);
					buyer.setBuyerContact(buyerContact != null ? buyerContact.strip() : null);
					buyer.setBuyerEmail(buyerEmail != null ? buyerEmail.strip() : null);
					buyer.setBuyerName(buyerName.strip());
					buyer.setCertificateofInCorporationDocument(certificateofInCorporationDocument);
					buyer.setCity(city.strip());
					buyer.setPanDocument(panDocument);
					buyer.setPanNo(panNo.strip());
					buyer.setPinCode(pinCode.strip());
					buyer.setState(state.strip());
					// Buyers are added in the order in which getParameterNames yields their name
					// keys.
					buyers.add(buyer);
				}
			}
		}
		// Fields are assigned only after the dates, amounts, agents and buyers have parsed, so a
		// failure there leaves this instance unchanged. A malformed id or companyID here can still
		// leave the fields assigned before it already replaced.
		this.id = new ObjectId(id);
		this.companyID = new ObjectId(companyID.strip());
		this.buildingID = new ObjectId(buildingID.strip());
		this.flatID = new ObjectId(flatID.strip());
		this.salesDate = salesDate;
		this.saleType = saleType;
		this.ratePerSqFt = ratePerSqFt;
		this.infraCharges = infraCharges;
		this.gstApplicable = gstApplicable;
		this.gstAmount = gstAmount;
		this.stampDutyApplicable = stampDutyApplicable;
		this.stampDutyAmount = stampDutyAmount;
		this.registrationChargesApplicable = registrationChargesApplicable;
		this.registrationCharges = registrationCharges;
		this.totalAmount = totalAmount;
		this.salesAgents = salesAgents;
		this.commissionAmount = commissionAmount;
		this.registrationDone = registrationDone;
		this.registrationDate = registrationDate;
		this.registrationNumber = registrationNumber;
		this.buyers = buyers;
		this.bookingAmount = bookingAmount;
		// Rebuilt from the request on every call; resolveBody reads its user ID to name who added
		// the entry.
		this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
		this.notes = (notes != null ? notes.strip() : null);
		return this;
	}
}

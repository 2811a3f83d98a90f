/*
 * Holds a buyer's contact details, a three-line postal address and identity numbers, plus up to
 * four optional Attachment documents. It is a plain bean: setters store whatever they get,
 * including null, and nothing checks that a number such as panNo matches the file in panDocument.
 */
package drasatro.portal.entities;

import java.io.Serializable;

/**
 * A buyer of a sales entry, embedded in the entry with the buyer's documents.
 */
public class Buyer implements Serializable {

	/**
	 * Fixed serialization version; changing it breaks reading of Buyer objects serialized earlier.
	 */
	private static final long serialVersionUID = -6612043898547213397L;
	private String buyerName = null;
	private String buyerContact = null;
	private String buyerEmail = null;
	/**
	 * The three address lines are kept apart here, and Buyer has no method that joins them, unlike
	 * Company.fullAddress.
	 */
	private String address1 = null;
	private String address2 = null;
	private String address3 = null;
	private String city = null;
	/**
	 * Kept as a String, so leading zeros survive and no numeric range is enforced.
	 */
	private String pinCode = null;
	private String state = null;
	private String panNo = null;
	private String aadhar = null;
	/**
	 * Each document field is null until a file is attached, so callers must null-check before
	 * reading the Attachment's content.
	 */
	private Attachment panDocument = null;
	private Attachment aadharDocument = null;
	private Attachment certificateofInCorporationDocument = null;
	private Attachment boardResolutionDocument = null;

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}

	public String getBuyerContact() {
		return buyerContact;
	}

	public void setBuyerContact(String buyerContact) {
		this.buyerContact = buyerContact;
	}

	public String getBuyerEmail() {
		return buyerEmail;
	}

	public void setBuyerEmail(String buyerEmail) {
		this.buyerEmail = buyerEmail;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getAddress3() {
		return address3;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPanNo() {
		return panNo;
	}

	public void setPanNo(String panNo) {
		this.panNo = panNo;
	}

	public String getAadhar() {
		return aadhar;
	}

	public void setAadhar(String aadhar) {
		this.aadhar = aadhar;
	}

	public Attachment getPanDocument() {
		return panDocument;
	}

	public void setPanDocument(Attachment panDocument) {
		this.panDocument = panDocument;
	}

	public Attachment getAadharDocument() {
		return aadharDocument;
	}

	public void setAadharDocument(Attachment aadharDocument) {
		this.aadharDocument = aadharDocument;
	}

	public Attachment getCertificateofInCorporationDocument() {
		return certificateofInCorporationDocument;
	}

	/**
	 * The getter and setter keep the field's mixed-case spelling, so bean-style property binding
	 * must use certificateofInCorporationDocument exactly as written.
	 */
	public void setCertificateofInCorporationDocument(Attachment certificateofInCorporationDocument) {
		this.certificateofInCorporationDocument = certificateofInCorporationDocument;
	}

	public Attachment getBoardResolutionDocument() {
		return boardResolutionDocument;
	}

	public void setBoardResolutionDocument(Attachment boardResolutionDocument) {
		this.boardResolutionDocument = boardResolutionDocument;
	}
}

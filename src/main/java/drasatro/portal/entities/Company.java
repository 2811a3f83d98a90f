/*
 * Holds a company's name, three address lines and its contact, registration and tax numbers, on
 * top of whatever EntityBase supplies. fullAddress is the only logic: it turns the three nullable
 * lines into one display string.
 */
package drasatro.portal.entities;

import java.util.ArrayList;

public class Company extends EntityBase
{
	private static final long serialVersionUID = 7260584432157102397L;

	private String companyName = null;
	private String address1 = null;
	private String address2 = null;
	private String address3 = null;
	private String email = null;
	private String reraNumber = null;
	private String companyGST = null;
	private String companyContact = null;

	public String getCompanyName()
	{
		return companyName;
	}

	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public String getAddress1()
	{
		return address1;
	}

	public void setAddress1(String address1)
	{
		this.address1 = address1;
	}

	public String getAddress2()
	{
		return address2;
	}

	public void setAddress2(String address2)
	{
		this.address2 = address2;
	}

	public String getAddress3()
	{
		return address3;
	}

	public void setAddress3(String address3)
	{
		this.address3 = address3;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getReraNumber()
	{
		return reraNumber;
	}

	public void setReraNumber(String reraNumber)
	{
		this.reraNumber = reraNumber;
	}

	public String getCompanyGST()
	{
		return companyGST;
	}

	public void setCompanyGST(String companyGST)
	{
		this.companyGST = companyGST;
	}

	public String getCompanyContact()
	{
		return companyContact;
	}

	public void setCompanyContact(String companyContact)
	{
		this.companyContact = companyContact;
	}

	/**
	 * Joins the non-blank address lines, each stripped, with ", ", as Building.fullAddress() does.
	 * If every line is blank the result is "".
	 */
	public String fullAddress()
	{
		// Lines are gathered first so the separator goes only between kept lines; for example " 1
		// Hill Road ", "" and "Pune" give "1 Hill Road, Pune" with no doubled comma.
		final ArrayList<String> list = new ArrayList<>();
		
		// The null check comes before strip() so a missing line is skipped rather than throwing; a
		// line of only spaces is skipped too.
		if(address1 != null && !address1.strip().isEmpty())
		{
			list.add(address1.strip());
		}
		
		if(address2 != null && !address2.strip().isEmpty())
		{
			list.add(address2.strip());
		}
		
		if(address3 != null && !address3.strip().isEmpty())
		{
			list.add(address3.strip());
		}
		
		return String.join(", ", list);
	}
}

/*
 * Building entity holding a name, up to three address lines, a description, a floor count, the
 * owning company id and the creator id. companyObject is a separate slot for the resolved Company;
 * its setter and setCompanyID are independent, so a caller changing one must update the other
 * itself. fullAddress gives the printable one-line address.
 */
package drasatro.portal.entities;

import java.util.ArrayList;

import org.bson.types.ObjectId;

public class Building extends EntityBase
{
	private static final long	serialVersionUID	= -8557978353746917969L;
	
	private String				buildingName		= null;
	private String				address1 			= null;
	private String				address2 			= null;
	private String				address3 			= null;
	private String				buildingDescription = null;
	private int					totalFloors 		= 0;
	private ObjectId			companyID 			= null;
	private ObjectId			createdBy			= null;
	
	/**
	 * Not filled from companyID by this class; it is null until setCompanyObject is called.
	 */
	private Company				companyObject 	= null;
	
	public String getBuildingName()
	{
		return buildingName;
	}

	public void setBuildingName(String buildingName)
	{
		this.buildingName = buildingName;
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

	public String getBuildingDescription()
	{
		return buildingDescription;
	}

	public void setBuildingDescription(String buildingDescription)
	{
		this.buildingDescription = buildingDescription;
	}

	public int getTotalFloors()
	{
		return totalFloors;
	}

	public void setTotalFloors(int totalFloors)
	{
		this.totalFloors = totalFloors;
	}

	public ObjectId getCompanyID()
	{
		return companyID;
	}

	public void setCompanyID(ObjectId companyID)
	{
		this.companyID = companyID;
	}

	public Company getCompanyObject()
	{
		return companyObject;
	}

	public void setCompanyObject(Company companyObject)
	{
		this.companyObject = companyObject;
	}	
	
	public ObjectId getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(ObjectId createdBy)
	{
		this.createdBy = createdBy;
	}

	/**
	 * Strips each address line, drops null or blank ones, and joins the rest with ", ", so "Block
	 * A", null and " North Wing " give "Block A, North Wing". When all three lines are blank the
	 * result is an empty string, never null.
	 */
	public String fullAddress()
	{
		final ArrayList<String> list = new ArrayList<>();
		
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

/*
 * Describes a kind of flat, with its name, bedroom count, amenities and description, and builds a
 * fresh instance from a submitted form, trimming text and turning blank optional fields into null.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;

public class FlatType extends EntityBase implements BuildableFromRequest<FlatType>
{
    private static final long serialVersionUID = 973890594030931465L;
    private String flatTypeName = null;
    private int totalBedRooms = 0;
    private String otherAmenities = null;
    private String flatTypeDescription = null;

    public String getFlatTypeName()
    {
        return this.flatTypeName;
    }

    public void setFlatTypeName(String flatTypeName)
    {
        this.flatTypeName = flatTypeName;
    }

    public int getTotalBedRooms()
    {
        return this.totalBedRooms;
    }

    public void setTotalBedRooms(int totalBedRooms)
    {
        this.totalBedRooms = totalBedRooms;
    }

    public String getOtherAmenities()
    {
        return this.otherAmenities;
    }

    public void setOtherAmenities(String otherAmenities)
    {
        this.otherAmenities = otherAmenities;
    }

    public String getFlatTypeDescription()
    {
        return this.flatTypeDescription;
    }

    public void setFlatTypeDescription(String flatTypeDescription)
    {
        this.flatTypeDescription = flatTypeDescription;
    }

    @Override
    public FlatType fromRequest(HttpServletRequest request)
    {
        String id = request.getParameter("id");
        String flatTypeName = request.getParameter("flatTypeName");
        String totalBedRoomsValue = request.getParameter("totalBedRooms");
        String otherAmenities = request.getParameter("otherAmenities");
        // Amenities and description are optional; input made only of whitespace is stored as null
        // rather than as an empty string.
        if(otherAmenities != null && otherAmenities.strip().isEmpty())
        {
            otherAmenities = null;
        }
        String flatTypeDescription = request.getParameter("flatTypeDescription");
        if(flatTypeDescription != null && flatTypeDescription.strip().isEmpty())
        {
            flatTypeDescription = null;
        }

        // A new object is built, so the receiver is left unchanged.
        FlatType flatType = new FlatType();
        // The id is passed without stripping, so surrounding spaces make ObjectId reject it with
        // IllegalArgumentException.
        flatType.setId(new ObjectId(id));
        // Name and bedroom count are required: a missing parameter throws NullPointerException,
        // and a non-integer count throws NumberFormatException.
        flatType.flatTypeName = flatTypeName.strip();
        flatType.totalBedRooms = Integer.parseInt(totalBedRoomsValue.strip());
        flatType.otherAmenities = otherAmenities != null ? otherAmenities.strip() : null;
        flatType.flatTypeDescription = flatTypeDescription != null ? flatTypeDescription.strip() : null;
        // Attaches logging details taken from the same request.
        flatType.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
        return flatType;
    }
}

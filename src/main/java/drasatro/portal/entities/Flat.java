/*
 * Describes one flat and builds a new Flat from a submitted form. fromRequest strips every field,
 * treats a blank wing as absent, parses the numeric and id fields and attaches logging info from
 * the same request. Only the related ids are filled, never the linked objects.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import org.bson.types.ObjectId;

public class Flat extends EntityBase
    implements BuildableFromRequest<Flat>
{
    private static final long serialVersionUID = -1162905686546957862L;

    private String flatNo = null;
    private int floor = 0;
    private String wing = null;
    private int carpetArea = 0;
    private ObjectId flatTypeID = null;
    /**
     * The linked objects mirror the id fields beside them; fromRequest leaves them null.
     */
    private FlatType flatTypeObject = null;
    private ObjectId companyID = null;
    private Company companyObject = null;
    private ObjectId buildingID = null;
    private Building buildingObject = null;

    public String getFlatNo()
    {
        return this.flatNo;
    }

    public void setFlatNo(String flatNo)
    {
        this.flatNo = flatNo;
    }

    public int getFloor()
    {
        return this.floor;
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    public String getWing()
    {
        return this.wing;
    }

    public void setWing(String wing)
    {
        this.wing = wing;
    }

    public int getCarpetArea()
    {
        return this.carpetArea;
    }

    public void setCarpetArea(int carpetArea)
    {
        this.carpetArea = carpetArea;
    }

    public ObjectId getFlatTypeID()
    {
        return this.flatTypeID;
    }

    public void setFlatTypeID(ObjectId flatTypeID)
    {
        this.flatTypeID = flatTypeID;
    }

    public FlatType getFlatTypeObject()
    {
        return this.flatTypeObject;
    }

    public void setFlatTypeObject(FlatType flatTypeObject)
    {
        this.flatTypeObject = flatTypeObject;
    }

    public ObjectId getCompanyID()
    {
        return this.companyID;
    }

    public void setCompanyID(ObjectId companyID)
    {
        this.companyID = companyID;
    }

    public Company getCompanyObject()
    {
        return this.companyObject;
    }

    public void setCompanyObject(Company companyObject)
    {
        this.companyObject = companyObject;
    }

    public ObjectId getBuildingID()
    {
        return this.buildingID;
    }

    public void setBuildingID(ObjectId buildingID)
    {
        this.buildingID = buildingID;
    }

    public Building getBuildingObject()
    {
        return this.buildingObject;
    }

    public void setBuildingObject(Building buildingObject)
    {
        this.buildingObject = buildingObject;
    }

    @Override
    public Flat fromRequest(HttpServletRequest request)
    {
        // This returns a fresh Flat and leaves the receiver untouched. The new object keeps its
        // own creation time, but its generated id is replaced by the submitted one.
        String idValue = request.getParameter("id");
        String flatNo = request.getParameter("flatNo");
        String floor = request.getParameter("floor");
        String wing = request.getParameter("wing");

        // A wing made only of spaces becomes null, so the stored value is either absent or
        // non-blank trimmed text.
        if(wing != null && wing.strip().isEmpty())
        {
            wing = null;
        }

        String carpetArea = request.getParameter("carpetArea");
        String flatTypeID = request.getParameter("flatTypeID");
        String buildingID = request.getParameter("buildingID");
        String companyID = request.getParameter("companyID");

        // Every other field is required. A missing parameter throws NullPointerException on strip,
        // a non-numeric floor or area throws NumberFormatException, and an id that ObjectId cannot
        // parse throws IllegalArgumentException.
        Flat flat = new Flat();
        flat.buildingID = new ObjectId(buildingID.strip());
        flat.carpetArea = Integer.parseInt(carpetArea.strip());
        flat.companyID = new ObjectId(companyID.strip());
        flat.flatNo = flatNo.strip();
        flat.flatTypeID = new ObjectId(flatTypeID.strip());
        flat.floor = Integer.parseInt(floor.strip());
        flat.wing = wing != null ? wing.strip() : null;
        flat.id = new ObjectId(idValue.strip());
        // Logging details are read from the same request rather than carried over from the
        // receiver.
        flat.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
        return flat;
    }
}

/*
 * Holds the account details recorded after a flat's registration: possession date, self or loan
 * funding, loan and NOC details, and maintenance charges. fromRequest turns blank fields into null
 * and clears loan and NOC data for self-funded entries. It also drops the NOC date when no NOC was
 * issued, parses dates and amounts, and links the entry to the sales entry found for the submitted
 * flat. It fills and returns this instance.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import org.bson.types.ObjectId;

import drasatro.portal.managers.SalesEntryManager;

public class PostRegistrationAccountsEntry extends EntityBase
    implements BuildableFromRequest<PostRegistrationAccountsEntry>
{
    private static final long serialVersionUID = 4466823315393888790L;

    /**
     * Funding type values. fromRequest checks only SELF_FUNDED, case-insensitively, and any other
     * value keeps the loan fields.
     */
    public static final String SELF_FUNDED = "SELF", LOAN = "LOAN";

    private ObjectId salesEntryID = null;
    private SalesEntry salesEntryObject = null;
    private LocalDate dateOfPossession = null;
    private String fundingType = null;
    private String loanInstitution = null;
    /**
     * Zero when no loan amount is given or the entry is self-funded.
     */
    private int loanAmount = 0;
    private String loanDetails = null;
    private boolean nocIssued = false;
    private LocalDate nocIssuedDate = null;
    private int maintainceCharges = 0;

    public ObjectId getSalesEntryID()
    {
        return this.salesEntryID;
    }

    public void setSalesEntryID(ObjectId salesEntryID)
    {
        this.salesEntryID = salesEntryID;
    }

    public SalesEntry getSalesEntryObject()
    {
        return this.salesEntryObject;
    }

    public void setSalesEntryObject(SalesEntry salesEntryObject)
    {
        this.salesEntryObject = salesEntryObject;
    }

    public LocalDate getDateOfPossession()
    {
        return this.dateOfPossession;
    }

    public void setDateOfPossession(LocalDate dateOfPossession)
    {
        this.dateOfPossession = dateOfPossession;
    }

    public String getFundingType()
    {
        return this.fundingType;
    }

    public void setFundingType(String fundingType)
    {
        this.fundingType = fundingType;
    }

    public String getLoanInstitution()
    {
        return this.loanInstitution;
    }

    public void setLoanInstitution(String loanInstitution)
    {
        this.loanInstitution = loanInstitution;
    }

    public int getLoanAmount()
    {
        return this.loanAmount;
    }

    public void setLoanAmount(int loanAmount)
    {
        this.loanAmount = loanAmount;
    }

    public String getLoanDetails()
    {
        return this.loanDetails;
    }

    public void setLoanDetails(String loanDetails)
    {
        this.loanDetails = loanDetails;
    }

    public boolean isNocIssued()
    {
        return this.nocIssued;
    }

    public void setNocIssued(boolean nocIssued)
    {
        this.nocIssued = nocIssued;
    }

    public LocalDate getNocIssuedDate()
    {
        return this.nocIssuedDate;
    }

    public void setNocIssuedDate(LocalDate nocIssuedDate)
    {
        this.nocIssuedDate = nocIssuedDate;
    }

    public int getMaintainceCharges()
    {
        return this.maintainceCharges;
    }

    public void setMaintainceCharges(int maintainceCharges)
    {
        this.maintainceCharges = maintainceCharges;
    }

    @Override
    public PostRegistrationAccountsEntry fromRequest(HttpServletRequest request)
    {
        String id = request.getParameter("id");
        String flatID = request.getParameter("flatID");
        String dateOfPossessionValue = request.getParameter("dateOfPossession");
        String fundingType = request.getParameter("fundingType");
        String loanInstitution = request.getParameter("loanInstitution");
        String loanAmountValue = request.getParameter("loanAmount");
        String loanDetails = request.getParameter("loanDetails");
        // Only the exact value '1', after trimming, counts as issued; an absent parameter or any
        // other value means not issued.
        boolean nocIssued = request.getParameter("nocIssued") != null && request.getParameter("nocIssued").strip().equals("1");
        String nocIssuedDateValue = request.getParameter("nocIssuedDate");
        String maintainceChargesValue = request.getParameter("maintainceCharges");

        // Blank optional loan fields are nulled first, so the later null checks treat empty and
        // absent input alike.
        if(loanInstitution != null && loanInstitution.strip().isEmpty())
        {
            loanInstitution = null;
        }

        if(loanAmountValue != null && loanAmountValue.strip().isEmpty())
        {
            loanAmountValue = null;
        }

        if(loanDetails != null && loanDetails.strip().isEmpty())
        {
            loanDetails = null;
        }

        // Self funding wipes every loan and NOC value, whatever the form sent. Example: a
        // fundingType of ' self ' matches, so a typed loan amount of 500000 is dropped and stored
        // as 0, and 'self' is stored with its case kept.
        if(fundingType.strip().equalsIgnoreCase(SELF_FUNDED))
        {
            loanInstitution = null;
            loanAmountValue = null;
            loanDetails = null;
            nocIssued = false;
            nocIssuedDateValue = null;
        }

        // A NOC date is kept only when a NOC was issued, so a leftover date is discarded when the
        // box is unchecked.
        if(nocIssued == false)
        {
            nocIssuedDateValue = null;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(formatter);
        formatter = builder.toFormatter();
        // The possession date is required and is not stripped, so surrounding spaces make parse
        // throw DateTimeParseException; the format is day/month/four-digit year.
        LocalDate dateOfPossession = LocalDate.parse(dateOfPossessionValue, formatter);

        this.id = new ObjectId(id.strip());
        this.dateOfPossession = dateOfPossession;
        this.fundingType = fundingType.strip();
        this.loanAmount = (loanAmountValue != null ? Integer.parseInt(loanAmountValue.strip()) : 0);
        this.loanDetails = loanDetails != null ? loanDetails.strip() : null;
        this.loanInstitution = loanInstitution != null ? loanInstitution.strip() : null;
        // Maintenance charges are required; a missing or blank value throws.
        this.maintainceCharges = Integer.parseInt(maintainceChargesValue.strip());
        this.nocIssued = nocIssued;
        this.nocIssuedDate = nocIssuedDateValue != null ? LocalDate.parse(nocIssuedDateValue.strip(), formatter) : null;
        this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);

        // The sales entry is found by flat id after every other field has been set. Any failure
        // while opening the manager, looking up or closing, including a null result, is rethrown
        // as an unchecked exception with only the original message.
        try(SalesEntryManager manager = new SalesEntryManager())
        {
            this.salesEntryID = manager.forFlat(flatID.strip()).id;
        }
        catch(Throwable t)
        {
            throw new RuntimeException(t.getMessage());
        }
        return this;
    }

}

/*
 * Holds one payment received from a buyer against a sales entry and fills itself from a submitted
 * form. fromRequest reads the form fields, turns blank optional text into null, parses the
 * date-time, amount and payment kind, and keeps cheque details only for cheque payments. It then
 * looks up the sales entry for the given flat through SalesEntryManager and stores that entry's
 * id. The method changes this instance and returns it, so the caller gets back the same object it
 * called.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

import org.bson.types.ObjectId;

import drasatro.portal.managers.SalesEntryManager;

public class BuyerPaymentReceivedEntry extends EntityBase
    implements BuildableFromRequest<BuyerPaymentReceivedEntry>
{
    private static final long serialVersionUID = 5695569445563726575L;

    /**
     * Kinds of payment; fromRequest matches the form value against the constant names, so the
     * display names play no part in parsing.
     */
    public enum PaymentType
    {
        CHEQUE("Cheque"),
        NEFT("NEFT"),
        RTGS("RTGS"),
        UPI("UPI");

        private PaymentType(String displayName)
        {
            this.displayName = displayName;
        }

        public String getDisplayName()
        {
            return this.displayName;
        }
        private String displayName = null;
    }

    /**
     * Link to the sales entry; fromRequest fills only this id, and salesEntryObject stays null
     * until something else sets it.
     */
    private ObjectId salesEntryID = null;
    private SalesEntry salesEntryObject = null;
    private LocalDateTime paymentReceivedDate = null;
    /**
     * Whole units only; fromRequest rejects decimal input with NumberFormatException.
     */
    private int paymentAmount = 0;
    private PaymentType paymentType = null;
    private String chequeNo = null;
    private LocalDate chequeDate = null;
    private String comments = null;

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

    public LocalDateTime getPaymentReceivedDate()
    {
        return this.paymentReceivedDate;
    }

    public void setPaymentReceivedDate(LocalDateTime paymentReceivedDate)
    {
        this.paymentReceivedDate = paymentReceivedDate;
    }

    public int getPaymentAmount()
    {
        return this.paymentAmount;
    }

    public void setPaymentAmount(int paymentAmount)
    {
        this.paymentAmount = paymentAmount;
    }

    public PaymentType getPaymentType()
    {
        return this.paymentType;
    }

    public void setPaymentType(PaymentType paymentType)
    {
        this.paymentType = paymentType;
    }

    public String getChequeNo()
    {
        return this.chequeNo;
    }

    public void setChequeNo(String chequeNo)
    {
        this.chequeNo = chequeNo;
    }

    public LocalDate getChequeDate()
    {
        return this.chequeDate;
    }

    public void setChequeDate(LocalDate chequeDate)
    {
        this.chequeDate = chequeDate;
    }

    public String getComments()
    {
        return this.comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    @Override
    public BuyerPaymentReceivedEntry fromRequest(HttpServletRequest request)
    {
        String id = request.getParameter("id");
        String flatID = request.getParameter("flatID");
        String paymentReceivedDateValue = request.getParameter("paymentReceivedDate");
        String paymentReceivedTimeValue = request.getParameter("paymentReceivedTime");
        String dateTime = paymentReceivedDateValue+" "+paymentReceivedTimeValue;
        String paymentAmountValue = request.getParameter("paymentAmount");
        String paymentType = request.getParameter("paymentType");
        String chequeNo = request.getParameter("chequeNo");
        // Blank optional fields become null here, so the later null checks treat empty and absent
        // input the same way.
        if(chequeNo != null && chequeNo.strip().isEmpty())
        {
            chequeNo = null;
        }
        String chequeDateValue = request.getParameter("chequeDate");
        if(chequeDateValue != null && chequeDateValue.strip().isEmpty())
        {
            chequeDateValue = null;
        }
        String comments = request.getParameter("comments");
        if(comments != null && comments.strip().isEmpty())
        {
            comments = null;
        }

        // The pattern needs a 12-hour time with an AM/PM marker, and case-insensitive parsing
        // accepts lowercase markers; for example, a time of '02:30 pm' parses as 14:30.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a");
        DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(dateTimeFormatter);
        dateTimeFormatter = dateTimeFormatterBuilder.toFormatter();

        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatterBuilder dateFormatterBuilder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(dateFormatter);
        dateFormatter = dateFormatterBuilder.toFormatter();

        // These fields are required. A missing parameter fails with NullPointerException on strip,
        // and a malformed id, number or enum name fails with the matching parse exception, which
        // leaves this object partly filled.
        this.id = new ObjectId(id.strip());
        this.paymentReceivedDate = LocalDateTime.parse(dateTime.strip(), dateTimeFormatter);
        this.paymentAmount = Integer.parseInt(paymentAmountValue.strip());
        // valueOf needs the exact constant name, such as CHEQUE; the display text 'Cheque' throws
        // IllegalArgumentException.
        this.paymentType = PaymentType.valueOf(paymentType.strip());
        // Cheque number and date are kept only for cheque payments, so cheque details sent with
        // any other payment type are dropped.
        if(this.paymentType != PaymentType.CHEQUE)
        {
            this.chequeNo = null;
            this.chequeDate = null;
        }
        else
        {
            this.chequeNo = chequeNo != null ? chequeNo.strip() : null;
            this.chequeDate = chequeDateValue != null ? LocalDate.parse(chequeDateValue.strip(), dateFormatter) : null;
        }
        this.comments = comments != null ? comments.strip() : null;

        // try-with-resources closes the manager. Any failure while opening it, looking up or
        // closing, including a null lookup result, is rethrown as an unchecked exception that
        // carries only the original message.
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

/*
 * Holds the booking-amount details captured before registration, with an optional stage-by-stage
 * payment plan. fromRequest scans the request for numbered stage fields to build the breakdown
 * list and links the entry to the sales entry of the submitted flat. It then parses the booking
 * date and the two yes/no flags, and keeps the breakdown only when stage-wise payments are
 * switched on. It fills and returns this instance.
 */
package drasatro.portal.entities;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bson.types.ObjectId;

import drasatro.portal.managers.SalesEntryManager;

public class PreRegistrationPaymentEntry extends EntityBase
    implements BuildableFromRequest<PreRegistrationPaymentEntry>
{
    private static final long serialVersionUID = 8665882963929451398L;
    
    private ObjectId salesEntryID = null;
    private SalesEntry salesEntryObject = null;
    /**
     * Stored as a date-time, but fromRequest always sets the time to midnight.
     */
    private LocalDateTime dateOfBookingAmount = null;
    private boolean reflectBookingAmountOnAgreement = false;
    private boolean stageWisePayments = false;
    /**
     * Null when stage-wise payments are off or no stage fields were sent; otherwise it holds one
     * element per stageName field.
     */
    private List<StagewisePaymentBreakupEntry> stagewisePaymentBreakupEntries = null;

    /**
     * One stage of the payment plan. fromRequest sets its fields directly, taking the percent as a
     * decimal and the amount as a whole number.
     */
    public static class StagewisePaymentBreakupEntry
    {
        private String stageName = null;
        private double paymentPercent = 0;
        private int amount = 0;

        public String getStageName()
        {
            return this.stageName;
        }

        public void setStageName(String stageName)
        {
            this.stageName = stageName;
        }

        public double getPaymentPercent()
        {
            return this.paymentPercent;
        }

        public void setPaymentPercent(double paymentPercent)
        {
            this.paymentPercent = paymentPercent;
        }

        public int getAmount()
        {
            return this.amount;
        }

        public void setAmount(int amount)
        {
            this.amount = amount;
        }        
    }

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

    public LocalDateTime getDateOfBookingAmount()
    {
        return this.dateOfBookingAmount;
    }

    public void setDateOfBookingAmount(LocalDateTime dateOfBookingAmount)
    {
        this.dateOfBookingAmount = dateOfBookingAmount;
    }

    public boolean isReflectBookingAmountOnAgreement()
    {
        return this.reflectBookingAmountOnAgreement;
    }

    public void setReflectBookingAmountOnAgreement(boolean reflectBookingAmountOnAgreement)
    {
        this.reflectBookingAmountOnAgreement = reflectBookingAmountOnAgreement;
    }

    public boolean isStageWisePayments()
    {
        return this.stageWisePayments;
    }

    public void setStageWisePayments(boolean stageWisePayments)
    {
        this.stageWisePayments = stageWisePayments;
    }

    public List<StagewisePaymentBreakupEntry> getStagewisePaymentBreakupEntries()
    {
        return this.stagewisePaymentBreakupEntries;
    }

    public void setStagewisePaymentBreakupEntries(List<StagewisePaymentBreakupEntry> stagewisePaymentBreakupEntries)
    {
        this.stagewisePaymentBreakupEntries = stagewisePaymentBreakupEntries;
    }

    @Override
    public PreRegistrationPaymentEntry fromRequest(HttpServletRequest request)
    {
        String flatID = request.getParameter("flatID");
        String dateOfBookingAmountValue = request.getParameter("dateOfBookingAmount");
        String reflectBookingAmountOnAgreementValue = request.getParameter("reflectBookingAmountOnAgreement");
        String stageWisePaymentsValue = request.getParameter("stageWisePayments");

        // Each stage arrives as three parameters that share a suffix. For example, stageName-3
        // gives the suffix 3, so its percent and amount are read from paymentPercent-3 and
        // stageAmount-3. List order follows the order that getParameterNames yields.
        Enumeration<String> keys = request.getParameterNames();
        List<StagewisePaymentBreakupEntry> stagewisePaymentBreakupEntries = null;
        while(keys.hasMoreElements())
        {
            String key = keys.nextElement();
            if(key != null && !key.strip().isEmpty())
            {
                if(key.strip().startsWith("stageName-"))
                {
                    // The list is created lazily, so it stays null when no stage fields are
                    // present.
                    if(stagewisePaymentBreakupEntries == null)
                    {
                        stagewisePaymentBreakupEntries = new ArrayList<>();
                    }
                    String id = key.replace("stageName-", "");
                    String stageName = request.getParameter(key);

                    // A stage whose percent or amount parameter is missing throws
                    // NullPointerException, and non-numeric values throw NumberFormatException.
                    String paymentPercentValue = request.getParameter("paymentPercent-"+id);
                    double paymentPercent = Double.parseDouble(paymentPercentValue.strip());

                    String amountValue = request.getParameter("stageAmount-"+id);
                    int amount = Integer.parseInt(amountValue.strip());

                    StagewisePaymentBreakupEntry entry = new StagewisePaymentBreakupEntry();
                    entry.paymentPercent = paymentPercent;
                    entry.amount = amount;
                    // The stage name is stored as sent, without trimming.
                    entry.stageName = stageName;
                    stagewisePaymentBreakupEntries.add(entry);
                }
            }
        }

        // The lookup runs before the date and flags are parsed. Any failure while opening, looking
        // up or closing, including a null result, becomes an unchecked exception with only the
        // original message.
        try(SalesEntryManager manager = new SalesEntryManager())
        {
            this.salesEntryID = manager.forFlat(flatID.strip()).id;
        }
        catch(Throwable t)
        {
            throw new RuntimeException(t.getMessage());
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder().parseCaseInsensitive().append(formatter);
        formatter = builder.toFormatter();

        String id = request.getParameter("id");
        // The id is used unstripped, so surrounding spaces make ObjectId throw
        // IllegalArgumentException.
        this.id = new ObjectId(id);
        
        // The day/month/year date is parsed without stripping and extended to midnight, so the
        // time part is always 00:00.
        this.dateOfBookingAmount = LocalDate.parse(dateOfBookingAmountValue, formatter).atTime(0, 0, 0);
        // Both flags are true only for the exact value '1' after trimming.
        this.reflectBookingAmountOnAgreement = reflectBookingAmountOnAgreementValue != null && reflectBookingAmountOnAgreementValue.strip().equals("1");
        this.stageWisePayments = stageWisePaymentsValue != null && stageWisePaymentsValue.strip().equals("1");
        // Stages are parsed even when stage-wise payments are off, so a malformed stage field
        // still fails the request, but the list is then discarded.
        this.stagewisePaymentBreakupEntries = this.stageWisePayments ? stagewisePaymentBreakupEntries : null;
        this.recordLoggingInfo = RecordLoggingInfo.fromRequest(request);
        return this;
    }    
}

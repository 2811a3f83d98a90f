/*
 * Sales entry events that an AppEventConfiguration can be tied to, each with a display label.
 */
package drasatro.portal.entities;

public enum AppEvent
{
	SALES_ENTRY_ADDED("Sales Entry Added"),
	SALES_ENTRY_MODIFIED("Sales Entry Modified"),
	SALES_ENTRY_APPROVED("Sales Entry Approved"),
	SALES_ENTRY_REJECTED("Sales Entry Rejected");
	
	String label = null;
	
	AppEvent(String label)
	{
		this.label = label;
	}
	
	public String label()
	{
		return label;
	}
}

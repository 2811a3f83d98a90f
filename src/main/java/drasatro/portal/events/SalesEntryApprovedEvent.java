/*
 * Spring application event whose source is the approved SalesEntry, which listeners cast back from
 * getSource().
 */
package drasatro.portal.events;

import org.springframework.context.ApplicationEvent;

import drasatro.portal.entities.SalesEntry;

public class SalesEntryApprovedEvent extends ApplicationEvent {
 
	private static final long serialVersionUID = -1067928301197532515L;

	public SalesEntryApprovedEvent(SalesEntry entry) {
		super(entry);
	} 

}

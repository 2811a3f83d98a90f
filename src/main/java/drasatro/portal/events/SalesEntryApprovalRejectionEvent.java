/*
 * Wraps a sales entry as the source of a Spring application event and adds a reason string;
 * listeners get the entry from getSource() and the reason from getReason().
 */
package drasatro.portal.events;

import org.springframework.context.ApplicationEvent;

import drasatro.portal.entities.SalesEntry;

public class SalesEntryApprovalRejectionEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2853019476318827410L;

	private final String reason;

	public SalesEntryApprovalRejectionEvent(SalesEntry entry, String reason) {
		super(entry);
		this.reason = reason;
	}

	public String getReason() {
		return reason;
	}

}

/*
 * Wraps a sales entry as the source of a Spring application event and adds an integer eventType
 * code, which listeners read from getEventType().
 */
package drasatro.portal.events;

import org.springframework.context.ApplicationEvent;

import drasatro.portal.entities.SalesEntry;

public class SalesEntrySaveEvent extends ApplicationEvent {

	private static final long serialVersionUID = 4417593820164370261L;

	/**
	 * 1: entry added, 2: entry modified.
	 */
	private final int eventType;

	public SalesEntrySaveEvent(SalesEntry entry, int eventType) {
		super(entry);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}

}

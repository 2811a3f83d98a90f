/*
 * Abstract serializable description of a collection to create: its name and, when capped, its byte
 * and document limits.
 */
package drasatro.portal.database;

import java.io.Serializable;

public abstract class PortalDatabaseCollection implements Serializable {

	private static final long serialVersionUID = -4014753039881296616L;

	public abstract String name();

	public abstract boolean capped();

	public abstract long maxSize();

	public abstract long maxDocuments();

}

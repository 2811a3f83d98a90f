/*
 * Package-private, read-only description of an index: target collection, name, key fields and
 * unique, sparse and background flags, built by
 * PortalDatabaseConnectionConfiguration.parseIndexes.
 */
package drasatro.portal.database;

import java.io.Serializable;
import java.util.List;

abstract class PortalDatabaseIndex implements Serializable
{
	private static final long	serialVersionUID	= -5084169950873206166L;

	public abstract String name();
	
	public abstract String on();
	
	public abstract List<String> fields();
	
	public abstract boolean isUnique();
	
	public abstract boolean isSparse();
	
	public abstract boolean isBackground();
}

/*
 * Holds one dropdown menu item: its text, a map of HTML attributes and chainable setters.
 * ListDropdownMenu reads the protected fields directly when it renders.
 */
package drasatro.portal.util.ui;

import java.util.HashMap;

public class ListDropdownMenuEntry {
	
	protected String menuText = null;
	protected HashMap<String, String> attributes = null;
	
	public ListDropdownMenuEntry() {
		this.attributes = new HashMap<>();
	}
	
	public ListDropdownMenuEntry(String menuText) {
		this();
		this.menuText = menuText;
	}
	
	/**
	 * Replaces the empty map from the chained constructor with the caller's map, held by
	 * reference. If that map is null, setAttribute, getAttribute and removeAttribute throw
	 * NullPointerException.
	 */
	public ListDropdownMenuEntry(String menuText, HashMap<String, String> attributes) {
		this(menuText);
		this.attributes = attributes;
	}
	
	public String getMenuText() {
		return menuText;
	}
	
	public void setMenuText(String menuText) {
		this.menuText = menuText;
	}
	
	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}
	
	public HashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Putting a key that already exists overwrites its value.
	 */
	public ListDropdownMenuEntry setAttribute(String key, String value) {
		this.attributes.put(key, value);
		return this;
	}
	
	public ListDropdownMenuEntry withMenuText(String menuText) {
		this.menuText = menuText;
		return this;
	}
	
	public String getAttribute(String key) {
		return this.attributes.get(key);
	}
	
	public ListDropdownMenuEntry removeAttribute(String key) {
		this.attributes.remove(key);
		return this;
	}
	
}

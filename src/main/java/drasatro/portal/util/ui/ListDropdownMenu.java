/*
 * Builds the HTML for a dropdown menu from a list of entries. Callers set it up through
 * constructors or chained with-methods, then call build for Material Components markup or build1
 * for Bootstrap-style markup. Both methods walk the same entries, writing each entry's attributes
 * onto its list item and its text inside it. Every key, value and text goes through
 * DrasatroPortalApplication.htmlEncode. The object is mutable and holds the entries list it was
 * given, so later changes to that list show up in the next build.
 */
package drasatro.portal.util.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import drasatro.portal.DrasatroPortalApplication;

public class ListDropdownMenu {

	private String buttonIcon = null;
	/**
	 * This is null when a constructor or withEntries receives null. Both build methods treat null
	 * like an empty list and emit a menu with no items.
	 */
	private List<ListDropdownMenuEntry> entries = null;
	private String menuType = null;
	
	public ListDropdownMenu() {
		this.entries = new ArrayList<>();
	}
	
	public ListDropdownMenu(List<ListDropdownMenuEntry> entries) {
		this.entries = entries;
	}
	
	public ListDropdownMenu(String buttonIcon, List<ListDropdownMenuEntry> entries) {
		this.buttonIcon = buttonIcon;
		this.entries = entries;
	}
	
	/**
	 * Chains to the no-argument constructor, so entries starts as an empty list and buttonIcon
	 * stays null.
	 */
	public ListDropdownMenu(String menuType) {
		this();
		this.menuType = menuType;
	}
	
	public ListDropdownMenu(String buttonIcon, List<ListDropdownMenuEntry> entries, String menuType) {
		this.buttonIcon = buttonIcon;
		this.entries = entries;
		this.menuType = menuType;
	}
	
	public ListDropdownMenu withButtonIcon(String buttonIcon) {
		this.buttonIcon = buttonIcon;
		return this;
	}
	
	public ListDropdownMenu withEntries(List<ListDropdownMenuEntry> entries) {
		this.entries = entries;
		return this;
	}
	
	public ListDropdownMenu withMenuType(String menuType) {
		this.menuType = menuType;
		return this;
	}
	
	public String getButtonIcon() {
		return buttonIcon;
	}
	
	public List<ListDropdownMenuEntry> getEntries() {
		return entries;
	}
	
	public String getMenuType() {
		return menuType;
	}
	
	public String build1() {
		StringBuffer sb = new StringBuffer("<div class = \"dropdown\">");
		// Ignores buttonIcon and menuType: the button always shows the more_vert icon.
		sb.append("<button class = \"btn btn-sm\" data-bs-toggle = \"dropdown\"><i class = \"material-icons\" style = \"font-size: 15px;\">more_vert</i></button>");
		sb.append("<ul class = \"dropdown-menu\">");
		if(this.entries != null && !this.entries.isEmpty()) {
			for(ListDropdownMenuEntry entry: this.entries) {
				sb.append("<li ");
				HashMap<String, String> attributes = entry.attributes;
				if(attributes != null && !attributes.isEmpty()) {
					Set<String> keys = attributes.keySet();
					// Attributes are written in HashMap iteration order, which is not guaranteed
					// to match the order they were added.
					for(String key: keys) {
						String value = attributes.get(key);
						sb.append(DrasatroPortalApplication.htmlEncode(key)).append(" = \"").append(DrasatroPortalApplication.htmlEncode(value)).append("\"");
					}
				}
				sb.append("/><div class = \"dropdown-item pointer fontSize2\">");
					sb.append(DrasatroPortalApplication.htmlEncode(entry.menuText)).append("</div>");
					sb.append("</li>");
			}
		}
		sb.append("</ul>");
		sb.append("</div>");
		
		return sb.toString();
	}
	
	public String build() {
		StringBuffer buffer = new StringBuffer("<div class = \"mdc-menu-surface--anchor\">\n");
		// menuType is written on both the button and the menu surface, so the two elements carry
		// the same data-menu-type value. buttonIcon supplies the icon name inside the button.
		buffer.append("<button type = \"button\" data-button-type = \"open-menu\" data-menu-type = \"" + DrasatroPortalApplication.htmlEncode(this.menuType) + "\" class = \"mdc-icon-button\" data-mdc-auto-init = \"MDCRipple\"><div class=\"mdc-icon-button__ripple\"></div><span class=\"mdc-icon-button__focus-ring\"></span><i class=\"material-icons\">" + DrasatroPortalApplication.htmlEncode(this.buttonIcon) + "</i></button>\n");
		buffer.append("<div class = \"mdc-menu mdc-menu-surface\" data-menu-type = \"" + DrasatroPortalApplication.htmlEncode(this.menuType) + "\">\n");
		buffer.append("<ul class = \"mdc-deprecated-list\" role = \"menu\" aria-hidden = \"true\" aria-orientation = \"vertical\" tabindex = \"-1\">\n");
		
		if(this.entries != null && !this.entries.isEmpty()) {
			for(ListDropdownMenuEntry entry: entries) {
				buffer.append("<li class = \"mdc-deprecated-list-item\" role = \"menuitem\" ");
					HashMap<String, String> attributes = entry.attributes;
					if(attributes != null && !attributes.isEmpty()) {
						Set<String> keys = attributes.keySet();
						for(String key: keys) {
							String value = attributes.get(key);
							buffer.append(DrasatroPortalApplication.htmlEncode(key)).append(" = \"").append(DrasatroPortalApplication.htmlEncode(value)).append("\"");
						}
					}
					buffer.append("><span class = \"mdc-deprecated-list-item__ripple\"></span>\n");
					buffer.append("<span class = \"mdc-deprecated-list-item__text\">" + DrasatroPortalApplication.htmlEncode(entry.menuText) + "</span>\n");
				buffer.append("</li>\n");
			}
		}
		
		buffer.append("</ul>\n");
		buffer.append("</div>");
		buffer.append("</div>");
		
		return buffer.toString();
	}
	
}

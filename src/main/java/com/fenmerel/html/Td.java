/*
 * A table cell element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class Td extends Tag {
	public Td(String cssClass, Tag... children) {
		super("td", cssClass, children);
	}

	public Td(Tag... children) {
		super("td", children);
	}
}

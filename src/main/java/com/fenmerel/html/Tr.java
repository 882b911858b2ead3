/*
 * A table row element, optionally given a CSS class, holding its cells.
 */
package com.fenmerel.html;

public class Tr extends Tag {
	public Tr(String cssClass, Tag... children) {
		super("tr", cssClass, children);
	}

	public Tr(Tag... children) {
		super("tr", children);
	}
}

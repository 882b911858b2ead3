/*
 * An unordered list element, optionally given a CSS class, holding its items.
 */
package com.fenmerel.html;

public class Ul extends Tag {
	public Ul(String cssClass, Tag... children) {
		super("ul", cssClass, children);
	}

	public Ul(Tag... children) {
		super("ul", children);
	}
}

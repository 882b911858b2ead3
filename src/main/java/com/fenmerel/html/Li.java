/*
 * A list item element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class Li extends Tag {
	public Li(String cssClass, Tag... children) {
		super("li", cssClass, children);
	}

	public Li(Tag... children) {
		super("li", children);
	}
}

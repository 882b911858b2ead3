/*
 * A span element, optionally given a CSS class, holding its children in order.
 */
package com.fenmerel.html;

public class Span extends Tag {
	public Span(String cssClass, Tag... children) {
		super("span", cssClass, children);
	}

	public Span(Tag... children) {
		super("span", children);
	}
}

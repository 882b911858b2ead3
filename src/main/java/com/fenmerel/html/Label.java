/*
 * A label element, optionally given a CSS class, holding its children in order.
 */
package com.fenmerel.html;

public class Label extends Tag {
	public Label(String cssClass, Tag... children) {
		super("label", cssClass, children);
	}

	public Label(Tag... children) {
		super("label", children);
	}
}

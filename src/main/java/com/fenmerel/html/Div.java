/*
 * A div element, optionally given a CSS class, holding its children in order.
 */
package com.fenmerel.html;

public class Div extends Tag {
	public Div(String cssClass, Tag... children) {
		super("div", cssClass, children);
	}

	public Div(Tag... children) {
		super("div", children);
	}
}

/*
 * An h1 heading element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class H1 extends Tag {
	public H1(String cssClass, Tag... children) {
		super("h1", cssClass, children);
	}

	public H1(Tag... children) {
		super("h1", children);
	}
}

/*
 * An h3 heading element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class H3 extends Tag {
	public H3(String cssClass, Tag... children) {
		super("h3", cssClass, children);
	}

	public H3(Tag... children) {
		super("h3", children);
	}
}

/*
 * An h2 heading element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class H2 extends Tag {
	public H2(String cssClass, Tag... children) {
		super("h2", cssClass, children);
	}

	public H2(Tag... children) {
		super("h2", children);
	}
}

/*
 * An h4 heading element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class H4 extends Tag {
	public H4(String cssClass, Tag... children) {
		super("h4", cssClass, children);
	}

	public H4(Tag... children) {
		super("h4", children);
	}
}

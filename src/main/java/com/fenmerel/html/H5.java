/*
 * An h5 heading element, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class H5 extends Tag {
	public H5(String cssClass, Tag... children) {
		super("h5", cssClass, children);
	}

	public H5(Tag... children) {
		super("h5", children);
	}
}

/*
 * A table header cell, optionally given a CSS class, holding its children.
 */
package com.fenmerel.html;

public class Th extends Tag {
	public Th(String cssClass, Tag... children) {
		super("th", cssClass, children);
	}

	public Th(Tag... children) {
		super("th", children);
	}
}

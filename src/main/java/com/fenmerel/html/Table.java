/*
 * A table element, optionally given a CSS class, holding its rows in order.
 */
package com.fenmerel.html;

public class Table extends Tag {
	public Table(String cssClass, Tag... children) {
		super("table", cssClass, children);
	}

	public Table(Tag... children) {
		super("table", children);
	}
}

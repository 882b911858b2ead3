/*
 * An anchor element, optionally given a CSS class, holding its children in order.
 */
package com.fenmerel.html;

public class A extends Tag {
	public A(String cssClass, Tag... children) {
		super("a", cssClass, children);
	}

	public A(Tag... children) {
		super("a", children);
	}
}

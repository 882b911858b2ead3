/*
 * A void img element with no attributes until callers add them.
 */
package com.fenmerel.html;

public class Img extends Tag {
	public Img() {
		super("img", true);
	}
}

/*
 * A void meta element; Document.addMetaData fills in its attributes.
 */
package com.fenmerel.html;

public class Meta extends Tag {
	public Meta() {
		super("meta", true);
	}
}

/*
 * A void br element that Tag.toString always writes as "<br />".
 */
package com.fenmerel.html;

public class Br extends Tag {
	public Br() {
		super("br", true);
	}
}

/*
 * A void input element whose type attribute is set to checkbox.
 */
package com.fenmerel.html;

public class Checkbox extends Tag {
	public Checkbox() {
		super("input", true);
		addAttribute("type", "checkbox");
	}
}

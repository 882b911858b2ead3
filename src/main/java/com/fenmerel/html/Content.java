package com.fenmerel.html;

/**
 * Text inside a tag, written out as given: callers pass markup such as "&amp;nbsp;" or text they
 * have already escaped.
 */
public class Content extends Tag {
	private StringBuilder text;

	public Content(String text) {
		// Has no name: toString gives the text alone, so children are never written.
		super(null, false);
		this.text = new StringBuilder(text);
	}

	public Content append(String more) {
		text.append(more);
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}

package com.fenmerel.html;

/**
 * An HTML comment holding the text as given.
 */
public class Comment extends Tag {
	private String text;

	public Comment(String text) {
		// Has no name, since toString writes the comment markup itself.
		super(null, false);
		this.text = text;
	}

	@Override
	public String toString() {
		return "<!-- " + text + " -->\n";
	}
}

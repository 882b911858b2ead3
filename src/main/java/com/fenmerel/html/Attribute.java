package com.fenmerel.html;

/**
 * A name and value pair of a tag; the value is escaped for a double-quoted attribute.
 */
public class Attribute {
	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		// Ampersands go first, so the entities added after are not escaped twice.
		String escaped = String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		return name + "=\"" + escaped + "\"";
	}
}

package com.fenmerel.html;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of an HTML page: a name, its attributes and its children, written out as markup by
 * toString. A tag without children and marked empty is written as a void element, such as br.
 */
public class Tag {
	private String name;
	private boolean empty;
	private List<Attribute> attributes = new ArrayList<>();
	private List<Tag> children = new ArrayList<>();

	public Tag(String name, String cssClass, Tag... children) {
		this(name, children);
		// A null cssClass still adds the attribute, which is then written as class="null".
		addAttribute("class", cssClass);
	}

	public Tag(String name, Tag... children) {
		this.name = name;
		addChildren(children);
	}

	/**
	 * Only subclasses choose empty; a tag with empty set writes no children and no closing tag.
	 */
	protected Tag(String name, boolean empty) {
		this.name = name;
		this.empty = empty;
	}

	/**
	 * Returns the tag that was added, so callers can go on building inside it.
	 */
	public Tag addChild(Tag child) {
		children.add(child);
		return child;
	}

	public void addChildren(Tag... tags) {
		for (Tag tag : tags) {
			addChild(tag);
		}
	}

	public void addAttribute(String name, String value) {
		addAttribute(new Attribute(name, value));
	}

	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	public void addAttributes(Attribute... attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Attribute attribute : attributes) {
			sb.append(' ').append(attribute);
		}
		// Children added to an empty tag are left out of the output.
		if (empty) {
			return sb.append(" />").toString();
		}
		sb.append('>');
		for (Tag child : children) {
			sb.append(child);
		}
		// Each closing tag ends a line, while an opening tag does not.
		return sb.append("</").append(name).append(">\n").toString();
	}
}

/*
 * Builds a whole HTML page as one string. Callers add meta tags, set one style sheet, add scripts
 * and fill the body Tag returned by getBody, and toString then writes the head parts in a fixed
 * order: title, meta tags, style, scripts, and then the body. The title, style and scripts are
 * written as given, without escaping.
 */
package com.fenmerel.html;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole page: a head with the title, meta data, style and scripts, and a body to fill.
 */
public class Document {
	private String title;
	private List<Meta> metaData = new ArrayList<>();
	private String style = "";
	private List<String> scripts = new ArrayList<>();
	private Tag body = new Tag("body");

	public Document(String title) {
		this.title = title;
	}

	public void addMetaData(Attribute... attributes) {
		Meta meta = new Meta();
		meta.addAttributes(attributes);
		metaData.add(meta);
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void addJavascript(String script) {
		scripts.add(script);
	}

	public Tag getBody() {
		return body;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<html>\n<head>\n<title>").append(title).append("</title>\n");
		for (Meta meta : metaData) {
			sb.append(meta).append('\n');
		}
		// The style element is written even when setStyle was never called, and it then holds only
		// an empty line.
		sb.append("<style type=\"text/css\">\n").append(style).append("\n</style>\n");
		for (String script : scripts) {
			sb.append("<script type=\"text/javascript\">\n").append(script).append("\n</script>\n");
		}
		return sb.append("</head>\n").append(body).append("</html>\n").toString();
	}
}

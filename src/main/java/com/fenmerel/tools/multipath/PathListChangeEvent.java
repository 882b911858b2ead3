/*
 * SWT event that reports whether path rows were added or removed; its constructor sets only the
 * type.
 */
package com.fenmerel.tools.multipath;

import org.eclipse.swt.widgets.Event;

public class PathListChangeEvent extends Event 
{
	public enum Type { Added, Removed };
	private Type type;
	
	public PathListChangeEvent(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return type;
	}
}

/*
 * Callback for path-list changes; handleEvent receives a PathListChangeEvent typed as Event.
 */
package com.fenmerel.tools.multipath;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public interface PathListChangeListener extends Listener {
	void handleEvent(Event event);
}

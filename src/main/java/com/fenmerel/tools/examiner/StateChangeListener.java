/*
 * SWT listener whose stateChanged receives StateChangeEvent objects.
 */
package com.fenmerel.tools.examiner;

import org.eclipse.swt.widgets.Listener;

public interface StateChangeListener extends Listener {
  public void stateChanged(StateChangeEvent event);
}

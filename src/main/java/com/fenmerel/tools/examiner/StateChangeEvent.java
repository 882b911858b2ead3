/*
 * SWT event carrying an ExaminerProgressComposite.State, set by constructor or setter; the
 * no-argument constructor leaves it null.
 */
package com.fenmerel.tools.examiner;

import org.eclipse.swt.widgets.Event;

public class StateChangeEvent extends Event {
  private ExaminerProgressComposite.State state;
  
  public StateChangeEvent() {
  }
  
  public StateChangeEvent(ExaminerProgressComposite.State state) {
    this.state = state;
  }

  public ExaminerProgressComposite.State getState() {
    return state;
  }

  public void setState(ExaminerProgressComposite.State state) {
    this.state = state;
  }
  
}

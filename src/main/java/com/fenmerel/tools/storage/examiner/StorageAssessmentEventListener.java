package com.fenmerel.tools.storage.examiner;

import org.eclipse.swt.widgets.Listener;

/**
 * @see StorageAssessmentEvent
 *
 */
public interface StorageAssessmentEventListener extends Listener {
}

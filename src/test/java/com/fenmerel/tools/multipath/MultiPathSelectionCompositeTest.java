/*
 * Checks that the directory list is checked again each time it is read, and that removal goes
 * through the table and toolbar. First, deleting one of two directories makes getSourceList return
 * null and show an "Error" dialog naming that directory. Then selecting the second row and
 * clicking the third toolbar item sends one Removed event and leaves a list with only the first
 * directory.
 */
package com.fenmerel.tools.multipath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiPathSelectionCompositeTest {

	@Test
	void refusesAPathThatIsGoneAndRemovesWithinItsLimit(@TempDir Path dir) throws Exception {
		Path a = Files.createDirectory(dir.resolve("a"));
		Path b = Files.createDirectory(dir.resolve("b"));
		Shell shell = new Shell(Ui.display());
		MultiPathSelectionComposite paths = new MultiPathSelectionComposite(shell, SWT.NONE, "Directories", 1,
				new ArrayList<>(List.of(a, b)));
		assertEquals(List.of(a, b), paths.getSourceList());

		Files.delete(b);
		List<String> errors = new ArrayList<>();
		// The handler for the "Error" dialog keeps the dialog's text and presses OK, so the dialog
		// closes and getSourceList can return.
		Ui.answer("Error", dialog -> {
			errors.add(Ui.labels(dialog));
			Ui.click(Ui.button(dialog, IDialogConstants.OK_LABEL));
		});
		// A null list, not the surviving entry, is what a read gives while any listed directory is
		// gone, here b.
		assertNull(paths.getSourceList());
		assertTrue(errors.get(0).contains("The directory " + b + " no longer exists."), errors.toString());

		List<PathListChangeEvent.Type> told = new ArrayList<>();
		// The listener keeps only the type of each event, so the later check sees both how many
		// events came and what kind they were.
		paths.addPathListChangeListener(event -> told.add(((PathListChangeEvent) event).getType()));
		Table table = Ui.find(paths, Table.class).get(0);
		ToolItem[] items = Ui.find(paths, ToolBar.class).get(0).getItems();
		// Nothing is selected yet, so the third toolbar item starts out disabled.
		assertFalse(items[2].isEnabled());
		// Calling setSelection does not send SWT.Selection by itself, so the next line sends that
		// event to let the composite's selection listeners run as they would for a click.
		table.setSelection(1);
		table.notifyListeners(SWT.Selection, new Event());
		Ui.click(items[2]);

		// Exactly one Removed event for the single row removed.
		assertEquals(List.of(PathListChangeEvent.Type.Removed), told);
		assertEquals(List.of(a), paths.getSourceList());
		assertFalse(items[0].isEnabled());
		shell.dispose();
	}
}

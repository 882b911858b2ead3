/*
 * Drives StorageLicenseDialog through its Submit button. In the first test, a Submit with an empty
 * field brings up an "Error" dialog; the last field is then filled, and the dialog returns
 * LICENSE_REQUESTED with the entered data. In the second test, a rejected key brings up an error,
 * Cancel closes the dialog, the feature stays unlicensed, and license.txt under .sbox in the
 * user's home is still there. submitExpectingError hands over each step before the click that
 * opens its dialog.
 */
package com.fenmerel.tools.storage.examiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.Ui;
import com.fenmerel.tools.license.LicenseManager;
import com.fenmerel.tools.license.LicenseManager.FeatureCode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class StorageLicenseDialogTest {

	/**
	 * Answers the error that Submit brings up, then gives the license dialog its next step.
	 */
	private static void submitExpectingError(Shell dialog, List<String> errors, Runnable next) {
		Ui.answer("Error", error -> {
			errors.add(Ui.labels(error));
			Ui.click(Ui.button(error, IDialogConstants.OK_LABEL));
			// The next step for the license dialog is given only after the error has been
			// dismissed, so it acts on the license dialog once that is in front again.
			Ui.answer("License", shell -> next.run());
		});
		Ui.click(Ui.button(dialog, "Submit"));
	}

	@Test
	void refusesAnEmptyFieldThenReturnsTheRequest() {
		Shell parent = new Shell(Ui.display());
		StorageLicenseDialog dialog = new StorageLicenseDialog(parent, false, "2.0");
		List<String> errors = new ArrayList<>();
		Ui.answer("License", shell -> {
			// Field indexes: 1 name, 2 company, 3 email, 4 source details, 5 license key; the
			// asserts below bear these out.
			List<Text> fields = Ui.find(shell, Text.class);
			fields.get(1).setText("Cy Moss");
			fields.get(2).setText("Dune Ltd");
			fields.get(3).setText("cy@dune.test");
			// Field 4 is still empty here, so this Submit must fail with "All fields are
			// required".
			submitExpectingError(shell, errors, () -> {
				fields.get(4).setText("a note");
				Ui.click(Ui.button(shell, "Submit"));
			});
		});

		assertEquals(StorageLicenseDialog.LICENSE_REQUESTED, dialog.open());
		assertTrue(errors.get(0).contains("All fields are required"));
		SubmissionData data = dialog.getUserData();
		assertEquals("Cy Moss", data.getName());
		assertEquals("Dune Ltd", data.getCompany());
		assertEquals("cy@dune.test", data.getEmail());
		// The text holds the version given to the constructor, the source "Other" and the details
		// typed in, each quoted on its own line.
		assertTrue(data.toString().contains("version: \"2.0\"\nsource: \"Other\"\nsource_details: \"a note\"\n"));
		parent.dispose();
	}

	@Test
	void refusesAWrongKeyAndKeepsTheLicenseFile() {
		Shell parent = new Shell(Ui.display());
		StorageLicenseDialog dialog = new StorageLicenseDialog(parent, true, "2.0");
		List<String> errors = new ArrayList<>();
		Ui.answer("License", shell -> {
			// The dialog rejects this key as invalid.
			Ui.find(shell, Text.class).get(5).setText("00-0000000000-0000000000-0000000000-0000000000");
			submitExpectingError(shell, errors, () -> Ui.click(Ui.button(shell, IDialogConstants.CANCEL_LABEL)));
		});

		assertEquals(Window.CANCEL, dialog.open());
		assertTrue(errors.get(0).contains("The specified license key is invalid."));
		// After the rejected key the feature is still not licensed, and the license file is still
		// in place.
		assertFalse(LicenseManager.getInstance().isFeatureLicensed(FeatureCode.SaveAndPrintStorageStats));
		assertTrue(Files.exists(Paths.get(System.getProperty("user.home"), ".sbox", "license.txt")));
		parent.dispose();
	}
}

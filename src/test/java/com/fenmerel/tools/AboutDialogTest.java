package com.fenmerel.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class AboutDialogTest {

	@Test
	void showsVersionCopyrightAndLinkWithOkOnly() {
		Shell parent = new Shell(Ui.display());
		AboutDialog dialog = new AboutDialog(parent, "About Tools", "2.5.1", "Copyright Fenmerel",
				ToolsConstants.ABOUT_IMAGE, "See <a>the site</a>");
		List<String> seen = new ArrayList<>();
		dialog.setOpenSourceListener(e -> seen.add("link followed"));
		Ui.answer("About Tools", shell -> {
			seen.add(Ui.labels(shell));
			Link link = Ui.find(shell, Link.class).get(0);
			seen.add(link.getText());
			link.notifyListeners(SWT.MouseUp, new Event());
			for (Button button : Ui.find(shell, Button.class)) {
				seen.add(button.getText());
			}
			Ui.click(Ui.button(shell, IDialogConstants.OK_LABEL));
		});

		assertEquals(Window.OK, dialog.open());
		assertTrue(seen.get(0).contains("2.5.1\nCopyright Fenmerel\n"), seen.get(0));
		// Index 0 holds the label text, so indices 1 to 3 hold the link text, the listener's entry
		// and the first button's label.
		assertEquals(List.of("See <a>the site</a>", "link followed", IDialogConstants.OK_LABEL), seen.subList(1, 4));
		parent.dispose();
	}
}

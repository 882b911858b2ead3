/*
 * Drives the singleton help browser window through its toolbar, banner, inline and file pages,
 * script execution and exit. It hides and reshows the toolbar, adds a Contents item, and checks
 * the banner image and the item texts in order. It then displays an HTML buffer and a temporary
 * file, pumping events until the Browser shows each one. Clicking the fifth item disposes the
 * shell, after which getInstance returns a new instance.
 */
package com.fenmerel.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.spi.cache.CacheMapService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserShellTest {

	@Test
	void showsPagesUnderItsToolbar(@TempDir Path dir) throws Exception {
		Ui.display();
		BrowserShell help = BrowserShell.getInstance();
		// hidden, then shown again
		help.displayToolbar(false);
		help.displayToolbar(true);
		help.addToolbarItem(null, "Contents", "Table of contents", SWT.BEGINNING);
		Image banner = CacheMapService.<Image>getCache(Image.class).getFromCache("images/banner.png");
		help.addBanner(banner, null);
		assertSame(banner, Ui.find(help.getShell(), CLabel.class).get(0).getImage());
		Browser browser = Ui.find(help.getShell(), Browser.class).get(0);
		ToolBar toolbar = Ui.find(help.getShell(), ToolBar.class).get(0);
		ToolItem[] items = toolbar.getItems();
		// The added Contents item comes first, ahead of Save, Print and Exit, and the fourth item
		// has empty text.
		assertArrayEquals(new String[] { "Contents", "Save", "Print", "", "Exit" },
				Arrays.stream(items).map(ToolItem::getText).toArray());

		help.display(new StringBuffer("<html><head><title>t</title></head><body>Inline help</body></html>"), "Guide");
		// The Browser loads content asynchronously, so the test pumps events for up to 20 seconds
		// until the text appears.
		Ui.waitFor(() -> browser.getText().contains("Inline help"), 20000);
		// For a buffer the title is the given name alone, while for a URL it is prefixed with
		// "Help - ", as checked below.
		assertEquals("Guide", help.getShell().getText());
		assertTrue(toolbar.isVisible());
		help.executeJavascript("document.title = 'changed';");
		Ui.waitFor(() -> "changed".equals(browser.evaluate("return document.title;")), 10000);

		Path page = Files.writeString(dir.resolve("page.html"), "<html><body>File help</body></html>");
		help.display(page.toUri().toString(), "Manual");
		Ui.waitFor(() -> browser.getText().contains("File help"), 20000);
		assertEquals("Help - Manual", help.getShell().getText());

		// items[4] is Exit, the fifth item in the order asserted above.
		Ui.click(items[4]);
		assertTrue(help.getShell().isDisposed());
		BrowserShell next = BrowserShell.getInstance();
		assertNotSame(help, next);
		next.getShell().dispose();
	}
}

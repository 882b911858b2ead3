/*
 * Checks that Localizer resolves a key from the default bundle, and that after initialize is given
 * a test properties file it resolves that file's keys too. It checks that an argument is formatted
 * into a message, that a missing text key gives an empty string, and that a missing icon key gives
 * null.
 */
package com.fenmerel.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class LocalizerTest {

	@Test
	void readsTheDefaultBundleAndAddedOnes() throws Exception {
		Localizer localizer = Localizer.getInstance();
		assertEquals("Cancel", localizer.getText(ToolsConstants.TOOLS_CANCEL));
		try (InputStream in = getClass().getResourceAsStream("/test-strings.properties")) {
			Localizer.initialize(in);
		}

		assertEquals("Hello World, you have 3 files", localizer.getText("Test.Greeting", 3));
		assertEquals("Save 50$ ${who}", localizer.getText("Test.Price"));
		assertEquals("", localizer.getText("Test.Missing"));
		assertEquals(200, localizer.getIcon("Test.Logo").getIconWidth());
		assertNull(localizer.getIcon("Test.Missing"));
	}
}

/*
 * Checks how StrongBoxBanner.init picks its image. When the URL names no file, or a file that is
 * not an image, the banner shows the fallback image from BannerData in the first of two CLabels,
 * with no mouse-up listener. When the URL loads, it shows a single CLabel holding the loaded
 * image, 400 pixels wide, with a mouse-up listener. All three banners share one shell, which is
 * disposed at the end.
 */
package com.fenmerel.tools.banner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.Ui;
import com.fenmerel.tools.spi.cache.CacheMapService;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class StrongBoxBannerTest {

	@Test
	void showsTheImageFromItsUrlOrTheDefaults() {
		Shell shell = new Shell(Ui.display());
		shell.setLayout(new GridLayout());
		CacheMapService<Image> images = CacheMapService.getCache(Image.class);
		Image fallback = images.getFromCache("images/save.png");
		Image background = images.getFromCache("images/exit.png");

		StrongBoxBanner failing = new StrongBoxBanner(shell);
		failing.init(new BannerData("file:/no/such/banner.png", null, fallback, background, null, SWT.LEFT));
		List<CLabel> labels = Ui.find(failing, CLabel.class);
		assertEquals(2, labels.size());
		assertSame(fallback, labels.get(0).getImage());
		assertFalse(labels.get(0).isListening(SWT.MouseUp));

		StrongBoxBanner notAnImage = new StrongBoxBanner(shell);
		// The CSS file exists on the class path but cannot be read as an image, which tests the
		// second way loading can fail.
		notAnImage.init(new BannerData(getClass().getResource("/css/stats.css").toString(), null, fallback, background,
				null, SWT.LEFT));
		assertSame(fallback, Ui.find(notAnImage, CLabel.class).get(0).getImage());

		StrongBoxBanner loaded = new StrongBoxBanner(shell);
		String url = getClass().getResource("/images/banner.png").toString();
		// Only this case passes a link as the fifth argument, matching the mouse-up listener
		// asserted below.
		loaded.init(new BannerData(url, null, fallback, background, "https://example.invalid/", SWT.LEFT));
		labels = Ui.find(loaded, CLabel.class);
		assertEquals(1, labels.size());
		// 400 is the width of images/banner.png as loaded, which shows the URL was used rather
		// than the fallback.
		assertEquals(400, labels.get(0).getImage().getBounds().width);
		assertTrue(labels.get(0).isListening(SWT.MouseUp));
		shell.dispose();
	}
}

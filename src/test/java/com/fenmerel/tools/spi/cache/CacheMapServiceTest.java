/*
 * Checks the per-type caches that CacheMapService.getCache hands out for SWT images, colors and
 * fonts. A key, or an equal key given in another accepted form, returns the very same instance.
 * clearAll disposes every resource made so far, and a later lookup makes a new one. A missing
 * image, a malformed color key and an unsupported type each throw.
 */
package com.fenmerel.tools.spi.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.Ui;
import com.fenmerel.tools.exceptions.NotCachedException;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class CacheMapServiceTest {

	@Test
	void createsEachResourceOnceAndDisposesThemAll() {
		// The Display comes first, since SWT images, colors and fonts are all created on one.
		Ui.display();
		CacheMapService<Image> images = CacheMapService.getCache(Image.class);
		CacheMapService<Color> colors = CacheMapService.getCache(Color.class);
		CacheMapService<Font> fonts = CacheMapService.getCache(Font.class);

		Image image = images.getFromCache("images/save.png");
		assertSame(image, images.getFromCache("images/save.png"));
		// A width of 16 shows the image was read from the file and is not a blank.
		assertEquals(16, image.getBounds().width);
		Color color = colors.getFromCache(new RGB(1, 2, 3));
		assertSame(color, colors.getFromCache(new RGB(1, 2, 3)));
		// A three-element int array is taken as red, green and blue, so {1, 2, 3} finds the same
		// Color as new RGB(1, 2, 3).
		assertSame(color, colors.getFromCache(new int[] { 1, 2, 3 }));
		FontData data = new FontData("Sans", 11, 0);
		Font font = fonts.getFromCache(data);
		// A one-element FontData array is keyed the same as the FontData it holds.
		assertSame(font, fonts.getFromCache(new FontData[] { data }));

		CacheMapService.clearAll();
		assertTrue(image.isDisposed() && color.isDisposed() && font.isDisposed());
		// The disposed image is not handed back; the same path now yields a newly made Image.
		assertNotSame(image, images.getFromCache("images/save.png"));
	}

	@Test
	void refusesWhatItCannotServe() {
		Ui.display();
		CacheMapService<Image> images = CacheMapService.getCache(Image.class);
		// A path with no resource behind it throws NotCachedException instead of returning null.
		assertThrows(NotCachedException.class, () -> images.getFromCache("images/none.png"));
		// Two components are too few for a color, so this key is refused.
		assertThrows(NotCachedException.class, () -> CacheMapService.getCache(Color.class).getFromCache(new int[] { 1, 2 }));
		// getCache itself throws for a type that has no cache, before any lookup.
		assertThrows(UnsupportedOperationException.class, () -> CacheMapService.getCache(String.class));
	}
}

/*
 * Caches SWT Color objects keyed by RGB, creating each color on its first lookup and disposing all
 * of them when the cache is cleared.
 */
package com.fenmerel.tools.spi.cache;

import com.fenmerel.tools.exceptions.NotCachedException;

import java.util.Iterator;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorCache extends CacheMapService<Color> {

	@Override
	public void clear() {
		// Colors hold native resources, so each one is disposed before super.clear() drops the map
		// entries.
		Iterator<Color> e = map.values().iterator();
		while (e.hasNext()) {
			e.next().dispose();
		}

		super.clear();	
	}

	private Color getColorFromRGB(RGB rgb) {
		Color color = map.get(rgb);

		if (color == null) {
			// A missing entry is created on the current thread's display and stored, so later
			// lookups with an equal RGB return the same instance.
			color = new Color(Display.getCurrent(), rgb);

			map.put(rgb, color);
		}

		return color;
	}

	private Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);

		return getColorFromRGB(rgb);
	}

	@Override
	public Color getFromCache(Object key) throws NotCachedException {
		if (key instanceof RGB) {
			return getColorFromRGB((RGB)key);
		}
		else if (key instanceof int[]) {
			// An int[] key is read as red, green, blue; for example {255, 0, 0} becomes
			// RGB(255,0,0), while any other length or key type falls through to
			// NotCachedException.
			int[]	array = (int[])key;
			if (array.length == 3) {
				return getColor(array[0], array[1], array[2]);
			}
		}
		
		throw new NotCachedException(getType(), key.toString());
	}

	@Override
	public String getType() {
		return Color.class.getName();
	}

	@Override
	public boolean canService(Class<?> cls) {
		return (cls == Color.class);
	}

	@Override
	public void addToCache(Color cachable) throws Exception {
		// The entry is keyed by the color's own RGB, which matches the keys that getFromCache
		// builds.
		map.put(cachable.getRGB(), cachable);
	}

	@Override
	public void addToCache(Object... args) throws Exception {
		invalidContext();
	}
}

/*
 * Caches SWT Font objects keyed by FontData, building a font on the first lookup and replacing an
 * entry whose font has been disposed; clearing the cache disposes every cached font.
 */
package com.fenmerel.tools.spi.cache;

import com.fenmerel.tools.exceptions.NotCachedException;

import java.util.Iterator;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class FontCache extends CacheMapService<Font> {

	@Override
	public void clear() {
		Iterator<Font> e = map.values().iterator();
		while (e.hasNext()) {
			e.next().dispose();
		}
		
		super.clear();	
	}

	@Override
	public String getType() {
		return Font.class.getName();
	}
	
	@Override
	public boolean canService(Class<?> cls) {
		return (cls == Font.class);
	}

	/**
	 * Both addToCache overloads here do nothing, so fonts enter the map through getFromCache
	 * lookups.
	 */
	@Override
	public void addToCache(Font cachable) throws Exception {
	}
	
	@Override
	public void addToCache(Object... args) throws Exception {
	}
	
	/**
	 * Will instantiate a new Font if it is not already in the cache.
	 */
	@Override
	public Font getFromCache(Object key) throws NotCachedException {
		if (key instanceof FontData) {
			FontData	fd = (FontData)key;
			return getFont(fd);
		}
		else if (key instanceof FontData[]) {
			// For an array key, only the first FontData is used as the key.
			FontData[]	fd = (FontData[])key;
			return getFont(fd[0]);
		}
		
		// Any other key type is rejected with a NotCachedException that carries no details.
		throw new NotCachedException();
	}

	private Font getFont(FontData fd) {
		Font font = map.get(fd);

		if (font == null) {
			font = new Font(Display.getDefault(), fd);
			map.put(fd, font);
		}
		else if (font.isDisposed()) {
			map.remove(fd);
			font = new Font(Display.getDefault(), fd);
			map.put(fd, font);
		}

		return font;
	}
}

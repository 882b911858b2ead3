/*
 * Caches SWT images keyed by resource path text. An image is loaded from the classpath when its
 * key is absent or its cached image was disposed. On a miss, the key is trimmed, given a leading
 * slash and resolved as a resource. The resource is then decoded into ImageData and stored under
 * the key's string form.
 */
package com.fenmerel.tools.spi.cache;

import com.fenmerel.tools.exceptions.InvalidContextException;
import com.fenmerel.tools.exceptions.NotCachedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCache extends CacheMapService<Image> {
	private static final Logger logger = LoggerFactory.getLogger(ImageCache.class);

	@Override
	public String getType() {
		return Image.class.getName();
	}
	
	@Override
	public boolean canService(Class<?> cls) {
		return (cls == Image.class);
	}

	@Override
	public Image getFromCache(Object key) throws NotCachedException {
		Image	img;
		
		try {
			img = super.getFromCache(key);
			// A disposed image is removed from the map, so the reload below replaces it.
			if (img.isDisposed()) {
				removeFromCache(key);
				throw new NotCachedException();
			}
		}
		catch (NotCachedException ex) {
			// For example, the key "icons/open.png " resolves the resource "/icons/open.png".
			URL	url = ImageCache.class.getResource("/" + key.toString().trim());
			
			try (InputStream in = url.openStream()) {
				ImageData	data = new ImageData(in);

				img = new Image(Display.getDefault(), data);
			} catch (NullPointerException | IOException ioe) {
				logger.error("Error getting image for {}", key, ioe);
				throw ex;
			}	
		
			// The base two-argument addToCache stores the image under key.toString().
			addToCache(key, img);
		}
		
		return img;
	}

	@Override
	public void addToCache(Image cachable) throws Exception {
		invalidContext();
	}

	@Override
	public void addToCache(Object... args) throws Exception {
		// args must be exactly a key followed by an Image; the key is stored by its string form.
		if (args.length != 2) {
			throw new Exception("Wrong number of arguments provided");
		}
		
		if (args[1] instanceof Image) {
			map.put(args[0].toString(), (Image)args[1]);
		}
		else {
			throw new InvalidContextException("Attempt to cache invalid object type - " + args[1].getClass().getName());
		}
	}

	@Override
	public void clear() {
		for (Image img : map.values()) {
			img.dispose();
		}
		
		super.clear();
	}
}

package com.fenmerel.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Singleton class for providing easy access to local language
 * translations.  They are assumed to be saved in one or more <code>
 * ResourceBundles</code>, which are specified in the initialization routine.
 * the preferred format of these bundles is a flat string of key/value
 * pairs, though any valid <code>ResourceBundle</code> should work.</p>
 * 
 */
public class Localizer {
	
	private static Localizer theInstance = new Localizer();
	private static final Logger logger = LoggerFactory.getLogger(Localizer.class);
	
	/**
	 * resources stays null until an initialize call has run. getInstance checks this to reject use
	 * before any bundle is loaded.
	 */
	protected static List<ResourceBundle> resources;
	protected static HashMap<String, String> stringMap = new HashMap<>();

	private static HashMap<String, String> iconStringMap = new HashMap<>();
	private static HashMap<String, ImageIcon> iconMap = new HashMap<>();
	
	static {
		// The default bundle is loaded when the class loads. If it is missing, the
		// RuntimeException surfaces as a class initialization error.
		initialize("tools-string"); 
	}
	
	private Localizer() {
		
	}
	
	/**
	 * Initialize the singleton with one or more resource bundles.  This must be called before
	 * accessing an invoking this class.
	 * 
	 * This is typically called in a static initializer block before any strings are accessed
	 * @param ios input stream for the resource bundle
	 * @return the singleton instance
	 * @throws RuntimeException if the resource bundle cannot be read
	 */
	public static synchronized Localizer initialize(InputStream ios) {

		try {
			if (resources == null) {
				resources = new ArrayList<ResourceBundle>();
			}

			// Bundles are appended, so strings from earlier bundles take priority over later ones.
			// Values already cached in stringMap are not refreshed when bundles are added.
			resources.add(new PropertyResourceBundle(ios));

			return getInstance();
		} catch (MissingResourceException | IOException mre) {
			logger.error("Could not find resource bundle");
			throw new RuntimeException(mre);
		}
	}
	
	/**
	 * Initialize the singleton with one or more resource bundles.  This must be called before
	 * accessing an invoking this class.
	 *
	 * This is typically called in a static initializer block before any strings are accessed
	 * @param names the names of the resource bundle files. To be located in such a way that the class loader can find
	 * @return the singleton instance
	 * @throws RuntimeException if the string localization file cannot be found
	 */
	public static synchronized Localizer initialize(String... names) {
		
		try {
			if (resources == null) {
				resources = new ArrayList<ResourceBundle>();
			}
			
			for (String name : names) {
				resources.add(ResourceBundle.getBundle(name));
			}

			return getInstance();
		} catch (MissingResourceException mre) {
			logger.error("Could not find resource bundle");
			throw new RuntimeException(mre);
		}
	}
	
	/**
	 * Return an instance of this singleton
	 * @return an instance of this singleton
	 */
	public static synchronized Localizer getInstance() {
		if (resources == null) {
			throw new RuntimeException("Resources not loaded. Call initialize first");
		}
		
		return theInstance;
	}

	/**
	 * Get the local language string for a given key.  This routine uses the base interface
	 * as the key and accesses the key that ends in ".Text"
	 * @param key the base key to use for looking up the string
	 * @return the key String for the selected key
	 */
	public String getText(String key) {
		return findString(key + ".Text");
	}

	/**
	 * Get the local language string for a given key to be inserted into a formatted string.
	 * @param key the base key to use for looking up the string
	 * @param args the arguments to format the string with
	 * @return the formatted string based on the arguments
	 */
	public String getText(String key, Object... args) {
		String pattern = getText(key);
		// The pattern uses String.format syntax. A missing key yields an empty pattern, and so an
		// empty result.
		return String.format(pattern, args);
	}
	
	/**
	 * Get the string directly from the resource
	 * @param key the key to use to lookup the string
	 * @return the value in the resource containing the key or an empty string if
	 * not found
	 */
	public String findString(String key) {
		
		String result = "";

		// Cached results include empty strings for missing keys, so a miss is logged only once per
		// key.
		if (stringMap.containsKey(key)) {
			return stringMap.get(key);
		}

		for (ResourceBundle bundle : resources) {
			try {
				result = bundle.getString(key);
				result = updateVariables(result);
			} catch (MissingResourceException mre) {
				logger.trace("String not found for key: " + key + " in bundle " + bundle.toString());
				continue;
			}

			// The first bundle containing the key wins; a MissingResourceException skips to the
			// next bundle.
			break;
		}

		if (result.isEmpty()) {
			logger.warn("String not found for key: " + key + " in any bundle");
		}

		stringMap.put(key, result);

		return result;
	}
	
	/**
	 * Resolves backslash escapes and replaces ${name} with the string for key "name_Var"
	 */
	private String updateVariables(String text) {
		StringBuffer output = new StringBuffer();
		
		final int NORMAL = 0;
		final int ESCAPED = 1;
		final int VARIABLE = 2;
		
		int state = NORMAL;
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			
			switch (state) {
				case NORMAL: {
					switch (c) {
						case '\\': {
							state = ESCAPED;
							break;
						}
						
						// A '$' that is not followed by '{' is dropped, and so is the character
						// after it; for example "a$b" becomes "a".
						case '$': {
							state = VARIABLE;
							break;
						}
							
						default: {
							output.append(c);
						}
					}
					
					break;
				}
				
				case ESCAPED: {
					output.append(c);
					state = NORMAL;
					break;
				}
				
				case VARIABLE: {
					if (c == '{') {
						int j = text.indexOf('}', i);
						
						if (j >= 0) {
							// Variable values are resolved recursively through findString, so a
							// variable that refers to itself would recurse without end.
							output.append(findString(text.substring(i + 1, j) + "_Var"));
							// Without a closing brace, the '{' is dropped and the rest of the text
							// is copied as normal.
							i = j;
						}
					}
					
					state = NORMAL;
				}
			}
			
		}
		
		return output.toString();
	}
	
	/**
	 * Get an icon image for a given key.  The key is the base interface and the key that
	 * ends in ".Icon" is accessed.  Its value is assumed to be a resource file in the classpath
	 * that can be loaded as an <code>ImageIcon</code>
	 * 
	 * @param id the base key for the desired icon
	 * @return the <code>ImageIcon</code> for the selected key or <code>null</code> 
	 * if none was found
	 */
	public ImageIcon getIcon(String id) {
		return findImageIcon(id + ".Icon");
	}
	
	/**
	 * finds and returns the requested ImageIcon
	 * 
	 * @param key the key for the desired icon
	 * 
	 * @return the ImageIcon object for the key
	 */
	private ImageIcon findImageIcon(String key) {
		
		logger.trace("Locating icon for " + key);
		
		ImageIcon result = null;
		String iconString = null;
		
		if (iconStringMap.containsKey(key)) {
			iconString = iconStringMap.get(key);
			logger.trace("   Found resource name in iconStringMap, returning resource from iconMap: " + iconString);
			return iconMap.get(iconString);
		}

		try {

			iconString = findString(key).trim();
			logger.trace("   Looked up resource name, found: " + iconString);
			
			if (iconString.length() > 0) {
				logger.trace("   Checking iconMap for " + iconString);
				if (iconMap.containsKey(iconString)) {
					logger.trace("   iconMap contains " + iconString);
					result = iconMap.get(iconString);
					logger.trace("   Found icon in iconMap");
				} else {
					logger.trace("   iconMap does not contain " + iconString);
					// getResource returns null for a name it cannot find; the resulting
					// NullPointerException is caught below, and the lookup is then cached as null.
					URL url = this.getClass().getResource(iconString);

					logger.trace("   URL for " + iconString + " is " + url.toExternalForm());
					result = new ImageIcon(url);
					logger.trace("   created new icon for: " + iconString);
				}
			}
		} catch (NullPointerException ne) {
			logger.warn("Could not find icon for key: " + key);
		} catch (MissingResourceException mre) {
			logger.warn("Could not find icon for key: " + key);
		}	
		
		// Failures are cached too, so a missing icon is looked up only once. A new icon is also
		// stored in iconMap under its resource name, so other keys can reuse it.
		iconStringMap.put(key, iconString);
		iconMap.put(iconString, result);
		
		return result;
	}

	// -----------------------------------------------------------------------
	// NOT INTERNATIONALIZABLE METHODS -- Utilities for the other methods
	// -----------------------------------------------------------------------

	/** @NotInternationalizable
	 * Retrieve a localized text string, passing the Class itself
	 * @param aClass the <code>Class</code> whose name is to be used as the key
	 * @param s the suffix for the key
	 * @return the selected string
	 */
	public String getText(Class<?> aClass, String s) {
		return getText(aClass.getName() + "." + s);
	}

	/** @NotInternationalizable
	 * Get an icon image, providing the class name as an argument
	 * @param aClass <code>Class</code> whose name is to be used as the key
	 * @param suffix the suffix for the key.
	 * @return the <code>ImageIcon</code> for the selected key or
	 * <code>null</code> if none was found
	 */
	public ImageIcon getIcon(Class<?> aClass, String suffix) {
		return getIcon(aClass.getName() + "." + suffix);
	}

	/** For local testing */
	public static void main(String[] args) {
		Logger logger = LoggerFactory.getLogger(Localizer.class);
		
		logger.info("Hello");
	}
}

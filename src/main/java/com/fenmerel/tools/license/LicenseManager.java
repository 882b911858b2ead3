package com.fenmerel.tools.license;

import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.exceptions.InvalidLicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the LicenseManager and acts as a single instance that provides information
 * about which features were licensed by the application.
 * <p>
 * 
 * Each feature is associated with a code. License keys are stored in the license file in the
 * user's home directory, keyed by that code, and are derived from the code and the hardware
 * address of a network interface.
 * 
 */
public class LicenseManager extends Properties {

	private static final Logger logger = LoggerFactory.getLogger(LicenseManager.class.getName());
	private static final Localizer localizer = Localizer.getInstance();

	/**
	 * The file is a Properties file whose keys are feature ordinals in decimal and whose values
	 * are license keys.
	 */
	private static final Path LICENSE_FILE = Paths.get(System.getProperty("user.home"), ".sbox", "license.txt");
	private static final String ALGORITHIM = "SHA-1";

	/**
	 * An Enum which contains information about each feature that the application supports.    This enum
	 * contains the description string, the license status and the feature code.
	 * 
	 */
	public enum FeatureCode {

		/**
		 * Codes come from ordinal(), so reordering or inserting constants changes the code and
		 * invalidates keys already stored.
		 */
		SaveAndPrintStorageStats("Advanced reporting features");

		/**
		 * Stays false until a matching key is validated at startup or installed.
		 */
		boolean licensed = false;
		String text;

		private void setLicensed(boolean l) {
			licensed = l;
		}

		private boolean isLicensed() {
			return licensed;
		}

		/**
		 * The code is cast to a single byte when building the feature string, so codes above 255
		 * would wrap and collide with lower codes.
		 */
		public int getCode() {
			return this.ordinal();
		}

		public String getText() {
			return text;
		}

		/**
		 * Ctor for the FeatureCode.
		 * 
		 * @param text  - {@link String}, text describing the feature
		 * 
		 */
		FeatureCode(String text) {
			this.text = text;
		}
	};

	/**
	 * Synchronized getInstance guards lazy creation. The license state itself lives in the shared
	 * enum constants.
	 */
	private static LicenseManager theInstance = null;

	/**
	 * Returns the singleton instance of the LicenseManager -- the LicenseManager 
	 * is Properties subclass that contains stored licenses keyed by the code 
	 * of the FeatureCode
	 * 
	 * @return the LicenseManager instance
	 */
	public static synchronized LicenseManager getInstance() {
		if (theInstance == null) {
			theInstance = new LicenseManager();
		}
		return theInstance;
	}

	/**
	 * Default ctor of the LicenseManager, reads and validates the licenses found in 
	 * the license file, or creates the file if it does not exist. 
	 * 
	 */
	private LicenseManager() {
		// Validation runs only after a successful load. A newly created file is empty, so every
		// feature stays unlicensed.
		try {
			loadLicenseFile();
			validateLicenses();
		} catch (NoSuchFileException nsfe) {
			try {
				// A missing file is written out empty, so the next start loads instead of
				// creating.
				createLicenseFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a license file into which all of the license keys for valid installations will 
	 * be stored.
	 * 
	 * @throws IOException if the file cannot be created
	 */
	private void createLicenseFile() throws IOException {
		logger.info("Creating license file");
		store();
	}

	/**
	 * Loads the contents of the license file into the data structures for quick access during
	 * license key verification operations. 
	 * 
	 * @throws IOException
	 */
	private void loadLicenseFile() throws IOException {
		logger.info("Loading license file");
		InputStream in = Files.newInputStream(LICENSE_FILE);
		load(in);
		in.close();
	}

	/**
	 * Checks the license keys stored in the license file against the licensable features in 
	 * the application to determine if the feature is licensed. 
	 * 
	 */
	private void validateLicenses() {
		logger.info("Validating licenses");
		for (FeatureCode fc : FeatureCode.values()) {
			logger.info("Checking feature: {}", fc.name());
			// Properties keys are strings, so the ordinal is turned into its decimal text, for
			// example "0".
			String fileKey = (String)get("" + fc.getCode());
			// A feature with no entry keeps its current flag, which is false unless it was set
			// earlier.
			if (fileKey != null) {
				logger.debug("  Found key in license file");
				try {
					String computedKey = getFeatureKey(fc);
					fc.setLicensed(fileKey.equals(computedKey));
					logger.info("Feature is enabled? {}", fc.isLicensed());
				} catch (Exception e) {
					logger.warn("Cannnot compute license key. ");
				}
			}
		}
	}

	/**
	 * Method to determine whether the feature requested is licensed.
	 * 
	 * @param code - a {@link FeatureCode} that is associated with a feature
	 * @return boolean true if the feature is licensed, otherwise false
	 */
	public boolean isFeatureLicensed(FeatureCode code) {
		return code.isLicensed();
	}

	/**
	 * Determines the hardware address of the first network interface that has a
	 * non-loopback address.
	 * 
	 * @return byte[] - the hardware address used as key material
	 * @throws Exception if the network interfaces cannot be read
	 */
	private byte[] getKey() throws Exception {
		try {			
			Enumeration en;
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface)en.nextElement();
				Enumeration enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
					// The first interface with any non-loopback address wins, even if it also has
					// loopback addresses.
					if (!inetAddress.isLoopbackAddress()) {
						return intf.getHardwareAddress();
					}
				}
			}
			// Reached when no interface has a non-loopback address.
			throw new RuntimeException("Unable to determine key value.");
		} catch (SocketException e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * This method generates a string of hex bytes made of the feature code followed
	 * by the hardware address.    
	 * @param code - FeatureCode the instance to be used for generating the key
	 * @return String - that can be used as a key for this instance
	 * @throws Exception if the key cannot be generated
	 */
	public String featureString(FeatureCode code) throws Exception {
		byte[] keyBytes = getKey();
		
		// One byte of feature code goes in front, for example code 0 with hardware address
		// 00:1A:2B:3C:4D:5E gives "00-00-1A-2B-3C-4D-5E".
		byte[] fc = new byte[]{ (byte)code.getCode() };
		
		byte[] key = new byte[keyBytes.length + fc.length];
		System.arraycopy(fc, 0, key, 0, fc.length);
		System.arraycopy(keyBytes, 0, key, fc.length, keyBytes.length);
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < key.length; i++) {
			// Uppercase hex pairs joined by dashes, with no dash after the last byte.
			sb.append(String.format("%02X%s", key[i], (i < key.length - 1) ? "-" : ""));
		}
		return sb.toString();
	}

	/**
	 * Generates the key associated with the FeatureCode from a digest of its feature string.
	 * 
	 * @param code - FeatureCode an instance that represents the feature
	 * @return String - a String containing the key
	 * @throws Exception if the key cannot be computed
	 */
	private String getFeatureKey(FeatureCode code) throws Exception {
		// SHA-1 gives 20 bytes, so the result is the code prefix plus 40 lowercase hex chars.
		MessageDigest md = MessageDigest.getInstance(ALGORITHIM);
		md.update(featureString(code).getBytes());
		byte[] mdbytes = md.digest();
		// The key starts with the code in lowercase hex, for example "00-" for the first feature.
		StringBuilder hexString = new StringBuilder(String.format("%02x", code.getCode())).append("-");
		for (int i = 0; i < mdbytes.length; i++) {
			hexString.append(String.format("%02x", mdbytes[i]));
			// Inserts a dash after every 5 bytes except the last, giving four 10-char groups, for
			// example 00-aaaaaaaaaa-bbbbbbbbbb-cccccccccc-dddddddddd.
			if (((i + 1) % 5 == 0) && (i < mdbytes.length - 1)) {
				hexString.append("-");
			}
		}
		return hexString.toString();
	}

	/**
	 * Provided the requested key is valid, stores the key in the license properties file
	 * in the user's home directory.   The key will be associated with the feature code
	 * and the feature is marked as licensed.
	 * 
	 * @param code - FeatureCode the instance to be installed
	 * @param key - String the key associated with the instance
	 * @return boolean true if the key was installed successfully
	 * @throws InvalidLicenseException if the key is invalid or cannot be installed
	 */
	public boolean installLicense(FeatureCode code, String key) throws InvalidLicenseException {
		try {
			String myKey = getFeatureKey(code);
			// Comparison is exact and case-sensitive, so keys typed in another case or with spaces
			// are rejected.
			if (key.equals(myKey)) {
				// The key is persisted before the flag is set, so a write failure leaves the
				// feature unlicensed.
				installKey(code, myKey);
				code.setLicensed(true);
				return true;
			}
		} catch (Exception e) {
			throw new InvalidLicenseException(e);
		}
		// Reached only when the key computed fine but did not match.
		throw new InvalidLicenseException();
	}

	/**
	 * Stores the key associated with the FeatureCode, to the license 
	 * file in the user's home directory. 
	 * 
	 * @param code - FeatureCode the instance
	 * @param key - String the key
	 * @throws IOException if the key cannot be saved
	 */
	private void installKey(FeatureCode code, String key) throws IOException {
		// Replaces any earlier key for the same code.
		put("" + code.getCode(), key);
		store();
	}

	/**
	 * Stores the properties that make up this license (the keys of the features
	 * that are licensed) to the license file. 
	 * @throws IOException 
	 */
	private void store() throws IOException {
		// Rewrites the whole file with every key currently held, not just the new one.
		Files.createDirectories(LICENSE_FILE.getParent());
		OutputStream os = Files.newOutputStream(LICENSE_FILE);
		store(os, "License Data");
		os.close();
	}

	public static void main(String[] args) {
		LicenseManager lm = LicenseManager.getInstance();
		for (FeatureCode fc : FeatureCode.values()) {
			System.out.println(fc.getCode() + " - " + lm.isFeatureLicensed(fc));
			try {
				System.out.println(lm.getFeatureKey(fc));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

package com.fenmerel.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the controls and the examination engine: formatting of numbers, sizes
 * and times, resource and temp-file access, and the pool that the file examiners run on.
 */
public class JavaTools implements ToolsConstants {
	private static final Logger logger = LoggerFactory.getLogger(JavaTools.class);

	/**
	 * Largest unit first, so the loop stops at the biggest unit the value reaches; UNIT_NAMES
	 * keeps the same order.
	 */
	private static final long[] UNITS = { PEBIBYTE, TEBIBYTE, GIBIBYTE, MEBIBYTE, KIBIBYTE };
	private static final String[] UNIT_NAMES = { "PiB", "TiB", "GiB", "MiB", "KiB" };

	/**
	 * Shared by every walk of one examination. FileExaminerService.run shuts it down at its end, so
	 * the next call builds a new one.
	 */
	private static ExecutorService fileExaminerExecutor;

	private JavaTools() {
	}

	/**
	 * A duration as hours, minutes and seconds, for example 3723000 gives "01:02:03".
	 */
	public static String formatTimeDuration(long millis) {
		// Hours do not wrap at a day: 90000000 gives "25:00:00".
		long seconds = millis / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * A duration with its milliseconds, for example 62500 gives "1 m 2.500 s".
	 */
	public static String humanReadableTime(long millis) {
		long minutes = millis / 60000;
		// Seconds within the current minute, with the milliseconds padded to three digits.
		String seconds = String.format("%d.%03d s", (millis / 1000) % 60, millis % 1000);
		if (minutes >= 60) {
			return String.format("%d h %d m %s", minutes / 60, minutes % 60, seconds);
		}
		return minutes > 0 ? minutes + " m " + seconds : seconds;
	}

	public static String formattedNumber(long number) {
		return String.format("%,d", number);
	}

	/**
	 * The largest binary unit that the value reaches, for example 1536 gives "1.50 KiB".
	 */
	public static String humanReadableBytes(long bytes) {
		for (int i = 0; i < UNITS.length; i++) {
			if (bytes >= UNITS[i]) {
				return String.format("%.2f %s", (double) bytes / UNITS[i], UNIT_NAMES[i]);
			}
		}
		// Values below one KiB, negative ones included, are given as plain bytes.
		return bytes + " bytes";
	}

	public static String humanReadablePercentage(float percent, int decimals) {
		return String.format("%." + decimals + "f%%", percent);
	}

	public static String formattedDate() {
		// A new SimpleDateFormat on each call, because that class is not thread safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getStringFromInputStream(InputStream in) throws IOException {
		if (in == null) {
			// A missing stream, as from a missing resource, is reported like a missing file.
			throw new FileNotFoundException("No input stream");
		}
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The file system path of a resource on the class path.
	 * 
	 * @throws IOException when there is no such resource, or it is not a file
	 */
	public static Path findPath(String resource) throws IOException {
		URL url = JavaTools.class.getClassLoader().getResource(resource);
		if (url == null) {
			throw new FileNotFoundException(resource);
		}
		try {
			// A resource inside a jar has no default file system path; that failure also comes out
			// as IOException.
			return Paths.get(url.toURI());
		} catch (URISyntaxException | RuntimeException e) {
			throw new IOException(e);
		}
	}

	public static Path writeToTemp(String prefix, String content) throws IOException {
		// A null suffix gives the default .tmp ending.
		Path path = Files.createTempFile(prefix, null);
		Files.write(path, content.getBytes(StandardCharsets.UTF_8));
		return path;
	}

	public static synchronized ExecutorService getFileExaminerExecutor() {
		if (fileExaminerExecutor == null) {
			// At least two threads, even on a single-processor machine.
			fileExaminerExecutor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
		}
		return fileExaminerExecutor;
	}

	/**
	 * Stops the walks still queued or running, as when an examination is cancelled.
	 */
	public static synchronized void shutdownFileExaminerExecutor() {
		if (fileExaminerExecutor != null) {
			// Interrupts walks already running and drops the ones still queued.
			fileExaminerExecutor.shutdownNow();
			fileExaminerExecutor = null;
		}
	}

	public static void recordMemoryStats() {
		Runtime rt = Runtime.getRuntime();
		logger.info("Memory - max: {}, total: {}, free: {}", humanReadableBytes(rt.maxMemory()),
				humanReadableBytes(rt.totalMemory()), humanReadableBytes(rt.freeMemory()));
	}

	public static boolean isWindows() {
		// When os.name is unset, the machine counts as not Windows.
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}

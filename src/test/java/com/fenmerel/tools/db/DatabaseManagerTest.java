/*
 * Checks that DatabaseManager merges counters of the same file type within one source, keeps
 * sources apart, orders types by count and by size, and deletes one database file on close.
 * databaseFiles counts the .mv.db files in the data directory under the user's home, once before
 * the counters are added and once after close.
 */
package com.fenmerel.tools.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.spi.examiner.ExaminerAttributeCounter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DatabaseManagerTest {

	private static long databaseFiles() throws Exception {
		Path data = Paths.get(System.getProperty("user.home"), ".sbox", "data");
		try (Stream<Path> files = Files.list(data)) {
			return files.filter(p -> p.getFileName().toString().endsWith(".mv.db")).count();
		}
	}

	@Test
	void countsFileTypesPerSourceAndDeletesTheDatabaseOnClose() throws Exception {
		DatabaseManager db = DatabaseManager.getInstance(true);
		long before = databaseFiles();
		assertTrue(db.addOrUpdateFileTypeCounter(0, new ExaminerAttributeCounter<>("txt", 2, 100)));
		assertTrue(db.addOrUpdateFileTypeCounter(0, new ExaminerAttributeCounter<>("log", 5, 10)));
		// A second txt counter for source 0 is merged, so txt becomes 2+1 = 3 files of 100+50 =
		// 150 bytes.
		assertTrue(db.addOrUpdateFileTypeCounter(0, new ExaminerAttributeCounter<>("txt", 1, 50)));
		assertTrue(db.addOrUpdateFileTypeCounter(1, new ExaminerAttributeCounter<>("txt", 7, 7)));

		// Source 0 totals 3 txt files plus 5 log files, 8 in all, and 150+10 = 160 bytes; the
		// counter of source 1 is left out.
		try (ResultSet totals = db.getTotalCountAndSizeForSource(0)) {
			assertTrue(totals.next());
			assertEquals(8, totals.getLong("total_count"));
			assertEquals(160, totals.getLong("total_size"));
		}
		// log, with 5 files, comes before txt, with 3, so the order is descending by count.
		try (ResultSet byCount = db.getFileTypesForSourceByCount(0)) {
			assertTrue(byCount.next());
			assertEquals("log", byCount.getString("type"));
			assertTrue(byCount.next());
			assertEquals("txt", byCount.getString("type"));
			assertEquals(3, byCount.getLong("count"));
			assertFalse(byCount.next());
		}
		// By size the order flips: txt, at 150 bytes, comes before log, at 10.
		try (ResultSet bySize = db.getFileTypesForSourceBySize(0)) {
			assertTrue(bySize.next());
			assertEquals("txt", bySize.getString("type"));
			assertEquals(150, bySize.getLong("size"));
		}

		DatabaseManager.close();
		assertEquals(before - 1, databaseFiles());
	}
}

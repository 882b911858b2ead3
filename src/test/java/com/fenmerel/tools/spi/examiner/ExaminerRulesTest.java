/*
 * Checks examiner rules one at a time. Merging is accepted only between examiners of the same
 * class and source index. Counts and sizes keep every update when two threads examine at once. A
 * task taken before submit returns still marks its source complete. Files are sorted into age
 * buckets by last-modified time. File types with equal counts share a row, and rare types fold
 * into "Remaining". The attributes helper gives each examiner real BasicFileAttributes from a
 * 10-byte file, so every size total below is ten times its file count.
 */
package com.fenmerel.tools.spi.examiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.LinkedTransferQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExaminerRulesTest {
	@TempDir
	Path dir;

	/**
	 * Writes the file, sets its modified time, then reads its attributes, so the time set here is
	 * the one an examiner sees.
	 */
	private BasicFileAttributes attributes(String name, ZonedDateTime modified) throws Exception {
		Path file = FileExaminerServiceTest.write(dir.resolve(name), 10);
		Files.setLastModifiedTime(file, FileTime.from(modified.toInstant()));
		return Files.readAttributes(file, BasicFileAttributes.class);
	}

	@Test
	void mergeTakesOnlyTheSameTypeAndSource() throws Exception {
		BasicFileAttributes attrs = attributes("f.txt", ZonedDateTime.now());
		FileCountExaminer count = new FileCountExaminer();
		FileCountExaminer part = new FileCountExaminer();
		// The path names do not matter for counting; part ends with a count of 2.
		part.examine(Paths.get("f.txt"), attrs);
		part.examine(Paths.get("g.txt"), attrs);
		FileCountExaminer otherSource = new FileCountExaminer();
		// Only the index differs from count, which keeps its default, so merge is refused on
		// source alone.
		otherSource.setIndex(1);

		assertFalse(count.merge(otherSource));
		assertFalse(count.merge(new FileSizeExaminer()));
		assertFalse(new LastModifiedTimeAttributeExaminer().merge(new LastAccessedTimeAttributeExaminer()));
		// merge returns true and adds part's 2 to count's 0.
		assertTrue(count.merge(part));
		assertEquals(2, count.getCount());
	}

	@Test
	void countsFromParallelThreadsAreAllKept() throws Exception {
		BasicFileAttributes attrs = attributes("f.txt", ZonedDateTime.now());
		FileCountExaminer count = new FileCountExaminer();
		FileSizeExaminer size = new FileSizeExaminer();
		AccessFailureExaminer failures = new AccessFailureExaminer();
		// Each thread makes 100,000 calls on each examiner. Two threads give 200,000 counts, and
		// 200,000 × 10 bytes gives a size of 2,000,000. Any lost update would show as a smaller
		// total.
		Runnable work = () -> {
			for (int i = 0; i < 100000; i++) {
				count.examine(null, attrs);
				size.examine(null, attrs);
				failures.examine(null, null);
			}
		};
		Thread other = new Thread(work);
		other.start();
		// The main thread runs the same loop while the other thread runs, so both update the
		// shared examiners at the same time.
		work.run();
		other.join();

		assertEquals(200000, count.getCount());
		assertEquals(2000000, size.getSize());
		assertEquals(200000, failures.getCount());
	}

	@Test
	void aTaskTakenAsSoonAsItEndsCompletesItsSource() throws Exception {
		// One-element arrays let the lambda refer to the service before it is built and store a
		// result, since a lambda can capture only effectively final locals.
		FileExaminerCompletionService[] service = new FileExaminerCompletionService[1];
		boolean[] complete = new boolean[1];
		// runs each task at once and takes it before submit returns, as a fast pool thread may
		service[0] = new FileExaminerCompletionService(task -> {
			task.run();
			try {
				service[0].take();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// The value is read right after take, while submit has not yet returned.
			complete[0] = service[0].isSourceComplete(0);
		}, 1);
		// Source 0 is the test's temporary directory, which holds no files in this test.
		service[0].submit(new FileExaminerService(0, dir, new LinkedTransferQueue<>(), service[0]));

		assertTrue(complete[0]);
		assertFalse(service[0].isFuturesRemaining());
	}

	@Test
	void filesFallIntoTheirAgeBuckets() throws Exception {
		// Six files aged 1 day, 3, 8 and 18 months, and 3 and 5 years. The expected counts {1, 1,
		// 1, 1, 2} put the two oldest in bucket 4.
		ZonedDateTime now = ZonedDateTime.now();
		LastModifiedTimeAttributeExaminer examiner = new LastModifiedTimeAttributeExaminer();
		for (ZonedDateTime time : List.of(now.minusDays(1), now.minusMonths(3), now.minusMonths(8), now.minusMonths(18),
				now.minusYears(3), now.minusYears(5))) {
			// The epoch second in the name gives each of the six files its own name.
			examiner.examine(dir, attributes("f" + time.toEpochSecond(), time));
		}

		long[] expected = { 1, 1, 1, 1, 2 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], examiner.getCounts().get(i).getCount(), "bucket " + i);
			assertEquals(expected[i] * 10, examiner.getCounts().get(i).getSize());
		}
		// Two of six files in the oldest bucket is 33.33%.
		assertTrue(examiner.report().toString().contains("33.33%"));
	}

	@Test
	void fileTypesShareRowsAndFoldRareOnesIntoRemaining() throws Exception {
		// One set of attributes serves every path, so only the name and its extension vary.
		BasicFileAttributes attrs = attributes("f.dat", ZonedDateTime.now());
		FileTypeExaminer examiner = new FileTypeExaminer();
		// 2,000 .dat files make the largest type, and the report shows that count with a grouping
		// comma.
		for (int i = 0; i < 2000; i++) {
			examiner.examine(Paths.get("f" + i + ".dat"), attrs);
		}
		// .aaa and .bbb get three files each; with equal counts they are expected on one row,
		// joined by ", " in either order.
		for (int i = 0; i < 3; i++) {
			examiner.examine(Paths.get("a" + i + ".aaa"), attrs);
			examiner.examine(Paths.get("b" + i + ".bbb"), attrs);
		}
		// A single .rare file is not named in the report; it is counted under "Remaining".
		examiner.examine(Paths.get("x.rare"), attrs);

		String html = examiner.report().toString();
		assertTrue(html.contains(".aaa, .bbb") || html.contains(".bbb, .aaa"), html);
		assertTrue(html.contains("Remaining"));
		assertFalse(html.contains(".rare"));
		assertTrue(html.contains("2,000"));
	}
}

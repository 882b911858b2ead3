/*
 * Runs FileExaminerService.run end to end on real directories with known file sizes. The sources
 * are two directories and one path that does not exist. The test waits on the returned future,
 * which maps each source index to its ExaminerList, and checks counts, sizes, types, ages and
 * failures. It also checks the events the listener received. A second test shows that an exception
 * thrown by the listener fails the whole run. The static helpers find and write are shared with
 * ExaminerRulesTest.
 */
package com.fenmerel.tools.spi.examiner;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.storage.examiner.StorageAssessmentEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExaminerServiceTest {
	@TempDir
	Path dir;

	/**
	 * Returns the first examiner of the given class and fails the test, naming that class, when
	 * the list has none.
	 */
	static <T> T find(List<FileExaminer> list, Class<T> type) {
		for (FileExaminer examiner : list) {
			if (type.isInstance(examiner)) {
				return type.cast(examiner);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Creates the parent folders first, so nested paths such as sub/two.txt can be written; the
	 * file holds size zero bytes.
	 */
	static Path write(Path file, int size) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, new byte[size]);
	}

	@Test
	void examinesEachSourceAndTellsItsListener() throws Exception {
		Path a = dir.resolve("a");
		write(a.resolve("one.txt"), 10);
		write(a.resolve("sub/two.txt"), 20);
		write(a.resolve("three.log"), 5);
		Path b = dir.resolve("b");
		write(b.resolve("readme"), 7);
		// The list is synchronized so that adds from more than one thread cannot corrupt it.
		List<StorageAssessmentEvent> events = Collections.synchronizedList(new ArrayList<>());

		// Sources are indexed in list order: a is 0, b is 1 and the missing path is 2.
		Map<Integer, ExaminerList> results = FileExaminerService
				.run(List.of(a, b, dir.resolve("missing")), event -> events.add((StorageAssessmentEvent) event))
				.get(60, SECONDS);

		ExaminerList first = results.get(0);
		// a holds 10 + 20 + 5 = 35 bytes in 3 files, of which the two .txt files make 30 bytes.
		assertEquals(3, find(first, FileCountExaminer.class).getCount());
		assertEquals(35, find(first, FileSizeExaminer.class).getSize());
		Map<String, ExaminerAttributeCounter<String>> types = find(first, FileTypeExaminer.class).getCounts();
		assertEquals(2, types.get("txt").getCount());
		assertEquals(30L, types.get("txt").getSize());
		assertEquals(1, types.get("log").getCount());
		// All three files were just written, so each falls in the newest age bucket, 0.
		assertEquals(3, find(first, LastModifiedTimeAttributeExaminer.class).getCounts().get(0).getCount());
		assertEquals(0, find(first, AccessFailureExaminer.class).getCount());
		assertTrue(find(first, OfflineAttributeExaminer.class).report().toString().contains("Not executed"));
		// b's only file, readme, has no dot and is counted under "<no extension>".
		assertEquals(1, find(results.get(1), FileTypeExaminer.class).getCounts().get("<no extension>").getCount());

		// a source that no longer exists counts as one access error, which its summary shows
		AccessFailureExaminer failures = find(results.get(2), AccessFailureExaminer.class);
		assertEquals(1, failures.getCount());
		assertEquals(0, find(results.get(2), FileCountExaminer.class).getCount());
		assertTrue(failures.report().toString().contains("Access Errors"));

		for (int i = 0; i < 3; i++) {
			int idx = i;
			// Each of the three sources, the missing one included, gets at least one event marking
			// it complete.
			assertTrue(events.stream().anyMatch(e -> e.getIndex() == idx && e.isSourceComplete()));
		}
		StorageAssessmentEvent last = events.stream().filter(e -> e.getIndex() == 0 && e.isAllSourcesComplete())
				.findFirst().orElseThrow();
		// These counts match source 0: three files, with a and its subfolder sub.
		assertEquals(3L, last.getFileCount());
		assertEquals(2L, last.getDirectoryCount());
	}

	@Test
	void aFailingAggregatorFailsTheRun() throws Exception {
		write(dir.resolve("one.txt"), 1);
		// The listener throws on every event it gets.
		Future<Map<Integer, ExaminerList>> run = FileExaminerService.run(List.of(dir), event -> {
			throw new IllegalStateException("listener failed");
		});

		ExecutionException failure = assertThrows(ExecutionException.class, () -> run.get(30, SECONDS));
		// The listener's exception is two causes deep: the ExecutionException wraps an exception
		// whose own cause is the listener's.
		assertEquals("listener failed", failure.getCause().getCause().getMessage());
	}
}

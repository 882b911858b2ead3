/*
 * Drives ExaminerProgressComposite on real directories and records each state it reports through a
 * StateChangeListener. The first test examines two trees, then checks the file and directory
 * counts shown for each source, that every marker has an image, that there are two results, and
 * that Close disposes the shell. The second test builds a large tree, clicks Cancel once the
 * timing label shows text, and checks that the run ends Canceled with no results and with Show
 * Results disabled. open sets the sources before packing and opening the shell.
 */
package com.fenmerel.tools.examiner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenmerel.tools.Ui;
import com.fenmerel.tools.examiner.ExaminerProgressComposite.State;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExaminerProgressCompositeTest {
	@TempDir
	Path dir;

	/**
	 * Filled by the listener on the UI thread; each test gets a fresh list, because JUnit creates
	 * a new instance for each test method by default.
	 */
	private final List<State> states = new ArrayList<>();

	private ExaminerProgressComposite open(Shell shell, List<Path> sources) {
		shell.setLayout(new FillLayout());
		ExaminerProgressComposite progress = new ExaminerProgressComposite(shell, SWT.NONE);
		progress.setStateChangeListener(new StateChangeListener() {
			@Override
			public void stateChanged(StateChangeEvent event) {
				states.add(event.getState());
			}

			@Override
			public void handleEvent(Event event) {
			}
		});
		progress.setSourcePaths(sources);
		shell.pack();
		shell.open();
		return progress;
	}

	@Test
	void countsEachSourceThenOffersTheResults() throws Exception {
		// Tree a holds one.txt and sub/two.txt, so it has 2 files, and its count of 2 directories
		// includes a itself along with sub. Tree b holds one file and counts 1 directory, itself.
		Path a = Files.createDirectories(dir.resolve("a/sub"));
		Files.write(dir.resolve("a/one.txt"), new byte[3]);
		Files.write(a.resolve("two.txt"), new byte[3]);
		Path b = Files.createDirectories(dir.resolve("b"));
		Files.write(b.resolve("three.txt"), new byte[3]);
		Shell shell = new Shell(Ui.display());
		ExaminerProgressComposite progress = open(shell, List.of(dir.resolve("a"), b));

		Button results = Ui.button(shell, "Show Results");
		Ui.waitFor(results::isEnabled, 30000);
		Ui.waitFor(() -> states.contains(State.Complete), 5000);
		String labels = Ui.labels(shell);
		assertTrue(labels.contains(dir.resolve("a") + "\nFiles:\n2\nDirectories:\n2\n"), labels);
		assertTrue(labels.contains(b + "\nFiles:\n1\nDirectories:\n1\n"), labels);
		for (CLabel marker : Ui.find(shell, CLabel.class)) {
			assertNotNull(marker.getImage());
		}
		assertEquals(2, progress.getResults().size());
		Ui.click(Ui.button(shell, "Close"));
		assertTrue(shell.isDisposed());
	}

	@Test
	void cancelStopsTheRunAndLeavesResultsOff() throws Exception {
		// Builds 400 directories of 50 empty files each, 20,000 files in all.
		for (int d = 0; d < 400; d++) {
			Path sub = Files.createDirectories(dir.resolve("d" + d));
			for (int f = 0; f < 50; f++) {
				Files.createFile(sub.resolve("f" + f + ".txt"));
			}
		}
		Shell shell = new Shell(Ui.display());
		ExaminerProgressComposite progress = open(shell, List.of(dir));
		// Index 1 takes the second Label under the shell as the timing display, and Cancel is
		// clicked only once it shows text.
		Label timing = Ui.find(shell, Label.class).get(1);
		Ui.waitFor(() -> !timing.getText().isEmpty(), 10000);
		Ui.click(Ui.button(shell, "Cancel"));

		// Both must hold together: the Canceled state has been reported and a button now reads
		// Close.
		Ui.waitFor(() -> states.contains(State.Canceled)
				&& Ui.find(shell, Button.class).stream().anyMatch(b -> b.getText().equals("Close")), 30000);
		assertFalse(Ui.button(shell, "Show Results").isEnabled());
		assertFalse(states.contains(State.Complete));
		// After a cancel getResults gives null, unlike the two results in the first test.
		assertNull(progress.getResults());
		shell.dispose();
	}
}

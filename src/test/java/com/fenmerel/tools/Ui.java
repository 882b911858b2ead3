package com.fenmerel.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helper: the one Display of the test run, event pumping, widget lookup, and answers to modal
 * dialogs given from timers while the dialog's own loop runs.
 */
public final class Ui {
	private Ui() {
	}

	public static Display display() {
		// The first call creates the display, and the calling thread becomes the UI thread.
		return Display.getDefault();
	}

	public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display().readAndDispatch()) {
				// A short timer wakes sleep, so the condition and the timeout are checked at least
				// every 20 ms.
				display().timerExec(20, () -> { });
				display().sleep();
			}
		}
		// Checked once more after the loop, so a timeout fails the test.
		assertTrue(condition.getAsBoolean(), "condition not reached in time");
	}

	/**
	 * Runs the action once on the first visible shell with the given title, polling for up to 30
	 * seconds until one appears.
	 */
	public static void answer(String title, Consumer<Shell> action) {
		answer(title, action, System.currentTimeMillis() + 30000);
	}

	private static void answer(String title, Consumer<Shell> action, long deadline) {
		// A timer fires from any running event loop, a modal dialog's own loop included.
		display().timerExec(50, () -> {
			for (Shell shell : display().getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
					action.accept(shell);
					return;
				}
			}
			// Once the deadline passes it stops polling and reports nothing.
			if (System.currentTimeMillis() < deadline) {
				answer(title, action, deadline);
			}
		});
	}

	public static <T extends Widget> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			// Searches depth first, so widgets are listed in tree order.
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	public static Button button(Composite root, String text) {
		for (Button button : find(root, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The texts of all labels under the root, one a line.
	 */
	public static String labels(Composite root) {
		StringBuilder sb = new StringBuilder();
		for (Label label : find(root, Label.class)) {
			sb.append(label.getText()).append('\n');
		}
		return sb.toString();
	}
}

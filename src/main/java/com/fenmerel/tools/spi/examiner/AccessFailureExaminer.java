/*
 * Counts the files for one source index that could not be examined and reports the total as a
 * labelled value. Counters for the same index merge by adding their counts.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.Label;
import com.fenmerel.html.Span;
import com.fenmerel.html.Tag;
import com.fenmerel.tools.JavaTools;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class AccessFailureExaminer extends SummaryTypeExaminer {
	private static final long serialVersionUID = 4924460012316159817L;

	private Long  count = 0L;
	
	public AccessFailureExaminer() {
	}

	@Override
	public String title() {
		return "Access Errors";
	}

	@Override
	public void examine(Path file, BasicFileAttributes attrs) {
		// The examiner itself is the lock: count is a boxed Long that each increment replaces.
		synchronized(this) {
			count++;
		}
	}

	@Override
	public Tag report() {
		// The report is a Div holding a label with the title and a colon, followed by a span with
		// the formatted count.
		Div		div = new Div("name_value");
		div.addChild(new Label(new Content(title() + ":")));
		div.addChild(new Span("value", new Content(JavaTools.formattedNumber(count))));

		return div;
	}

	@Override
	public boolean merge(FileExaminer examiner) {
		// Only an AccessFailureExaminer with the same index is absorbed; anything else returns
		// false and leaves this count unchanged.
		if ((this.getIndex() == examiner.getIndex()) && (examiner instanceof AccessFailureExaminer)) {
			AccessFailureExaminer	other = (AccessFailureExaminer)examiner;

			synchronized(this) {
				this.count += other.getCount();
			}

			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Reads under the same lock as the updates, so a concurrent merge or increment is never seen
	 * half done.
	 */
	protected long getCount() {
		synchronized(this) {
			return count;
		}
	}
}

/*
 * Gives examiners a source index, an executed flag, an ordering and a default report. compareTo
 * puts every Summary examiner before every Detail one, then sorts by the position of the exact
 * class in EXAMINER_ORDER. The default report shows the title with an italic Not executed value.
 * percentageBar builds a segmented bar for subclass reports.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.Label;
import com.fenmerel.html.Span;
import com.fenmerel.html.Tag;
import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileExaminerAdapter implements Serializable, FileExaminer, ToolsConstants {

	private static final long serialVersionUID = 237856709063342688L;
	protected final static Logger logger = LoggerFactory
			.getLogger(FileExaminerAdapter.class.getName());

	/**
	 * getOrder matches the exact runtime class, so a class missing from this list gets -1 and
	 * sorts ahead of the listed ones.
	 */
	protected static final List<Class<? extends FileExaminer>> EXAMINER_ORDER = new ArrayList<>();
	static {
		EXAMINER_ORDER.add(FileCountExaminer.class);
		EXAMINER_ORDER.add(FileSizeExaminer.class);
		EXAMINER_ORDER.add(AccessFailureExaminer.class);
		EXAMINER_ORDER.add(OfflineAttributeExaminer.class);
		EXAMINER_ORDER.add(LastAccessedTimeAttributeExaminer.class);
		EXAMINER_ORDER.add(LastModifiedTimeAttributeExaminer.class);
		EXAMINER_ORDER.add(FileTypeExaminer.class);
	}

	final static Localizer localizer = Localizer.getInstance();

	protected int index;
	protected boolean executed = true;

	@Override
	public void setIndex(int idx) {
		index = idx;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public int compareTo(FileExaminer o) {
		if (this.getType() != o.getType()) {
			return this.getType().ordinal() - o.getType().ordinal();
		}

		return this.getOrder() - o.getOrder();
	}

	@Override
	public boolean wasExecuted() {
		return executed;
	}
	public void setExecuted(boolean value) {
		executed = value;
	}

	@Override
	public Tag report() {
		Div div = new Div("name_value", new Label(new Content(title() + ":")));
		Tag theSpan = div
				.addChild(new Span("value", new Content("Not executed")));
		theSpan.addAttribute("style", "font-style:italic");

		return div;
	}

	protected Tag percentageBar(float[] percents, String[] imageColors) {
		Tag mainDiv = new Div("percent_bar");

		float totalPct = 0, largest = 0;
		int idxOfLargest = 0;
		for (int i = 0; i < percents.length; ++i) {
			float pct = percents[i];
			// Segments under one percent count toward neither the total nor the largest.
			if (pct < 1) {
				continue;
			}
			totalPct += pct;
			if (pct > largest) {
				largest = pct;
				idxOfLargest = i;
			}
		}
		// Only the largest shown segment takes up the gap to 98 percent, and only when the gap is
		// at most 2. For {60, 37}, delta is 1 and the 60 bar is drawn at 61; for {60, 30}, delta
		// is 8 and nothing changes.
		float delta = 98f - totalPct;

		int leftMost = 0;
		for (int i = 0; i < percents.length; ++i) {
			float pct = percents[i];

			if (pct < 1) {
				++leftMost;
				continue;
			}
			if (i == idxOfLargest) {
				if (delta <= 2) {
					pct += delta;
				}
			}
			Tag bar = mainDiv.addChild(new Div("pct", new Content("&nbsp;")));
			StringBuilder style = new StringBuilder("width:" + (long) pct + "%;");
			style.append("background-color:" + imageColors[i]);
			// leftMost never exceeds i, so the two match only when every earlier segment was
			// skipped; the black left border therefore goes on the first drawn bar alone.
			if (i == leftMost) {
				style.append(";border-left: solid 1px black");
			}

			bar.addAttribute("style", style.toString());
		}

		// If every segment is under one percent, one full-width bordered bar stands in for the
		// otherwise empty container.
		if (leftMost == percents.length) {
			Tag bar = mainDiv.addChild(new Div("pct", new Content("&nbsp;")));
			StringBuilder style = new StringBuilder("width:100%");			
			style.append(";border-left: solid 1px black");			
			bar.addAttribute("style", style.toString());
		}

		return mainDiv;
	}

	@Override
	public int getOrder() {
		return EXAMINER_ORDER.indexOf(getClass());
	}
	
	public long size() { return 1L;}
}

/*
 * Counts the files seen by one examination task. Each examine call adds one, whatever the path or
 * attributes. report renders the total as a label and value pair. merge folds in the count of
 * another FileCountExaminer that has the same source index.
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

public class FileCountExaminer extends SummaryTypeExaminer
{
	private static final long serialVersionUID = -7370928907102722724L;
	
	private Long count = 0L;

	@Override
	public String title() 
	{
		return "Number of Files";
	}

	@Override
	public void examine(Path file, BasicFileAttributes attrs) 
	{
		synchronized(this)
		{
			count++;
		}
	}

	@Override
	public Tag report() {
		Div div = new Div("name_value");
		
		div.addChild(new Label(new Content(title() + ":")));
		div.addChild(new Span("value", new Content(JavaTools.formattedNumber(count))));
		
		return div;
	}
	@Override
	public boolean merge(FileExaminer examiner) {
		// Only a FileCountExaminer with the same source index is absorbed; anything else returns
		// false and leaves both counts unchanged.
		if ((this.getIndex() == examiner.getIndex())
				&& (examiner instanceof FileCountExaminer)) {
			FileCountExaminer other = (FileCountExaminer) examiner;
			synchronized (this) {
				this.count += other.getCount();
			}

			return true;
		}
		return false;
	}

	protected long getCount() {
		synchronized (this) {
			return count;
		}
	}
}

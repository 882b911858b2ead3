/*
 * Sums the byte sizes from the attributes of each examined file. report renders the total both
 * exactly and in human-readable form. merge adds totals only from another FileSizeExaminer with
 * the same source index.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Attribute;
import com.fenmerel.html.Br;
import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.Label;
import com.fenmerel.html.Span;
import com.fenmerel.html.Tag;
import com.fenmerel.tools.JavaTools;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class FileSizeExaminer extends SummaryTypeExaminer
{
	private static final long serialVersionUID = 1274311636740953914L;
	private Long size = 0L;

	@Override
	public String title() 
	{
		return "Total File Size";
	}

	@Override
	public void examine(Path file, BasicFileAttributes attrs) 
	{
		synchronized(this)
		{
			// attrs must be non-null here, unlike the access-failure path, which passes null to
			// its own examiner.
			size += attrs.size();
		}
	}

	@Override
	public Tag report() {
		Div div = new Div("name_value");
		
		// The id is suffixed with the source index, so index 2 gives size2.
		div.addAttribute(new Attribute("id", "size" + getIndex()));
		
		div.addChild(new Label(new Content(title() + ":")));
		Tag span = div.addChild(new Span("value"));
		span.addChild(new Content(JavaTools.formattedNumber(size) + " bytes"));
		div.addChild(new Br());
		div.addChild(new Label(new Content("&nbsp;")));
		div.addChild(new Span(new Content(JavaTools.humanReadableBytes(size).trim())));
		div.addChild(new Br());
		
		return div;
	}

	@Override
	public boolean merge(FileExaminer examiner) 
	{
		if ((this.getIndex() == examiner.getIndex()) && (examiner instanceof FileSizeExaminer))
		{			
			FileSizeExaminer other = (FileSizeExaminer)examiner;
			
			synchronized(this)
			{
				this.size += other.getSize();
			}
			
			return true;
		}
		
		return false;
	}

	protected long getSize() {
		synchronized(this)
		{
			return size;
		}
	}
}

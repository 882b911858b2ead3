/*
 * Contract for a per-file statistic: examine runs for each file, merge combines partial results
 * with equal indices, report renders HTML, and type and order decide the sort.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Tag;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public interface FileExaminer extends Comparable<FileExaminer> {

	public enum StatType {
		Summary, Detail
	};

	public abstract String title();

	public void setIndex(int idx);

	public int getIndex();

	public void examine(Path file, BasicFileAttributes attrs);

	public Tag report();

	public boolean merge(FileExaminer examiner);

	public abstract int getOrder();

	public StatType getType();

	public boolean wasExecuted();
	
	public long size();
}

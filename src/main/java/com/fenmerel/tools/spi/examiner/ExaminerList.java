/*
 * Serializable list of FileExaminer objects that can also carry the source index they belong to;
 * the index is zero unless it is set.
 */
package com.fenmerel.tools.spi.examiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ExaminerList extends ArrayList<FileExaminer> implements Serializable {
	private static final long serialVersionUID = 2120911187865471896L;

	private int sourceIndex;
	
	public ExaminerList() {
	}

	/**
	 * Copies the given examiners into the list, and the source index stays zero.
	 */
	public ExaminerList(Collection<? extends FileExaminer> c) {
		super(c);
	}
	
	public ExaminerList(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	public int getSourceIndex() {
		return sourceIndex;
	}

	public void setSourceIndex(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}
}

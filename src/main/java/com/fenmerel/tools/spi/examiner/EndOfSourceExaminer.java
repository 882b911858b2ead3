package com.fenmerel.tools.spi.examiner;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * This class is designed to be placed in the inbound work queue (blocking) to
 * allow the ExaminerAggregator to identify when a source has been completely
 * traversed. The aggregator reports the completion of the source identified by
 * the "getSourceIndex" value to its listener.<p>
 * 
 * An instance of this class should be placed in the inbound queue for EACH source
 * examined.<p>
 */
public class EndOfSourceExaminer extends SummaryTypeExaminer {
	private static final long serialVersionUID = -4332516911907952943L;

	private int 	sourceIndex;
	
	public EndOfSourceExaminer(int sourceIndex) {
		this.sourceIndex = sourceIndex;
	}

	@Override
	public String title() {
		return null;
	}

	@Override
	public void examine(Path file, BasicFileAttributes attrs) {
	}

	@Override
	public boolean merge(FileExaminer examiner) {
		return false;
	}
	
	@Override
	public int getOrder() {
		// An order of -1 puts this marker before every examiner that uses a non-negative order.
		return -1;
	}

	/**
	 * Defines which source directory this instance is associated with. The ExaminerAggregator
	 * class uses this index to report which source is completed.
	 */
	public int	getSourceIndex() {
		return sourceIndex;
	}
	public void setSourceIndex(int idx) {
		sourceIndex = idx;
	}
}

/*
 * Base for examiners that report as detail statistics, fixing the type to StatType.Detail for
 * every subclass.
 */
package com.fenmerel.tools.spi.examiner;

public abstract class DetailTypeExaminer extends FileExaminerAdapter {
	private static final long serialVersionUID = 1011019957161960279L;

	public DetailTypeExaminer() {
		super();
	}

	@Override
	public StatType getType() {
		return StatType.Detail;
	}
}

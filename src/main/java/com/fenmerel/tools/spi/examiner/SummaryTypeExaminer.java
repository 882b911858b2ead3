/*
 * Base for summary examiners: getType returns StatType.Summary, and everything else comes from
 * FileExaminerAdapter.
 */
package com.fenmerel.tools.spi.examiner;

public abstract class SummaryTypeExaminer extends FileExaminerAdapter {

   private static final long serialVersionUID = -5022723454121890525L;

   @Override
   public FileExaminer.StatType getType()  {
      return FileExaminer.StatType.Summary;
   }
}

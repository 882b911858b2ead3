package com.fenmerel.tools.spi.examiner;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A specialized implementation of {@link ExecutorCompletionService} for handling <code>FileExaminerService</code>s.
 * The goal is to track the number of futures remaining for each source delineated by a <code>FileExaminerService.index</code>.
 * <p>
 *  As each <code>FileExaminerService</code> completes, a call is made into this class to specify if the source is complete
 *  at that point. At such time as <code>FileExaminerService.index</code>'s FileExaminerServices complete, it is safe to 
 *  assume that no more files will be exposed from the source and that it is now complete from examination.
 */
public class FileExaminerCompletionService extends
		ExecutorCompletionService<ExaminerList> {
	private static final Logger logger = LoggerFactory.getLogger(FileExaminerCompletionService.class.getName());
	/**
	 * This counts submitted tasks not yet taken. Each source index also has its own count, which
	 * is decremented only through isSourceComplete.
	 */
	private AtomicInteger totalFuturesRemaining = new AtomicInteger(0);
	private int sourceListSize;
	private AtomicInteger[] countsBySourceIndex;

	public FileExaminerCompletionService(Executor executor, int size) {
		super(executor);
		
		sourceListSize = size;
		// Indexed by source position, so every task's index must be below the size passed here.
		countsBySourceIndex = new AtomicInteger[sourceListSize];
		
		for (int i = 0; i < size; ++i) {
			countsBySourceIndex[i] = new AtomicInteger(0);
		}
	}

	/**
	 * @return the number of futures remaining
	 */
	public int getFuturesRemaining() {
		return totalFuturesRemaining.get();
	}
	
	/**
	 * @return TRUE if there are remaining futures for all submitted paths.
	 */
	public boolean isFuturesRemaining() 
	{
		return totalFuturesRemaining.get() > 0;
	}

	@Override
	public Future<ExaminerList> submit(Callable<ExaminerList> task) 
	{
		Future<ExaminerList> f = null;
		// Counting happens before the submit, so a task that finishes and is taken at once is
		// already counted; a rejected task is uncounted again, so the loop never waits for a
		// future that will not arrive.
		int total = totalFuturesRemaining.getAndIncrement();
		
		logger.trace("Source added - index {} count: {} - total count: {}", new Object[] {0, countsBySourceIndex[0].get(), total});
		
		int idx = ((FileExaminerService)task).getIndex();
		
		int count = countsBySourceIndex[idx].getAndIncrement();
		
		logger.trace("Source added - index {} count: {} - total count: {}", new Object[] {idx, count, total});
		try
		{
			f = super.submit(task);
		}
		catch(RejectedExecutionException ree)
		{
			logger.warn("Rejected execution of task");
			// null tells the caller that submission failed.
			totalFuturesRemaining.decrementAndGet();
			countsBySourceIndex[idx].decrementAndGet();
			return null;
		}
				
		return f;
	}

	@Override
	public Future<ExaminerList> take() throws InterruptedException {
		try {
			Future<ExaminerList> f = super.take();
			
			int value = totalFuturesRemaining.decrementAndGet();
			logger.trace("Future removed - counts: {}, total count: {}", countsBySourceIndex, value);
			
			return f;
		} catch (InterruptedException e) {
			logger.warn("Interrupted");
			throw e;
		}
	}

	/**
	 * This is called by the consumer of results to notify the service that a
	 * future of the source has completed, where a source is a path at the
	 * FileExaminerService.call level.
	 * 
	 * @param sourceIndex
	 * @return TRUE if this is the last future for the source
	 */
	public boolean isSourceComplete(int sourceIndex)
	{
		// The source is done once the count reaches zero. A source's count cannot reach zero
		// early, because a task submits all of its subdirectory tasks while it walks, before its
		// own future completes.
		int count = countsBySourceIndex[sourceIndex].decrementAndGet();
		int total = totalFuturesRemaining.get();
		
		boolean done = (count == 0);
		
		logger.trace("isSourceComplete ({}) - count: {} - all counts: {} - total count: {}, done: {} ", new Object[] {sourceIndex, count, countsBySourceIndex, total, done});
		
		return done;
	}
}

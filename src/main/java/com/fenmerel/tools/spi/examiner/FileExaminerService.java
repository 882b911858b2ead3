/*
 * Walks one root in a pool task and passes every file visited there to a freshly loaded set of
 * examiners. Each subdirectory is handed to a new task with the same source index instead of being
 * descended into. Finished examiners go onto a shared queue, and the task's list returns through
 * the completion service. run submits one task per root and drains completed futures. It queues an
 * EndOfSourceExaminer when all of a root's tasks are done and a NullExaminer after the last one,
 * then waits for the aggregator's map and reorders it per source.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.tools.JavaTools;
import com.fenmerel.tools.storage.examiner.StorageAssessmentEventListener;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExaminerService implements Callable<ExaminerList> {

	private final static Logger logger = LoggerFactory.getLogger(FileExaminerService.class.getName());
	private FileExaminerCompletionService completionService = null;
	private ServiceLoader<FileExaminer> loader = ServiceLoader.load(FileExaminer.class);

	private Queue<FileExaminer> queue;
	private ExaminerList examiners;
	private Path root;

	private int index;

	/**
	 * Each task loads its own examiner instances, so examine calls in one task never touch another
	 * task's counters; the list carries the source index so run can tell which root finished.
	 */
	public FileExaminerService(int index, Path theRoot, Queue<FileExaminer> theQueue, FileExaminerCompletionService service) 
	{
		examiners = new ExaminerList();
		for (FileExaminer examiner : loader) {
			examiners.add(examiner);
		}
		
		this.index = index;
		examiners.setSourceIndex(index);
		this.root = theRoot;
		this.queue = theQueue;
		this.completionService = service;
	}

	@Override
	public ExaminerList call() 
	{
		// One-element arrays let the anonymous visitor update these totals, since captured locals
		// must be effectively final.
		final long[] count = new long[1];
		final long[] size = new long[1];
		
		try
		{
			Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
	
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
				{
					++count[0];
					size[0] += attrs.size();
					
					for (FileExaminer fe : examiners) {
						fe.examine(file, attrs);
					}
					return FileVisitResult.CONTINUE;
				}
	
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
						throws IOException 
				{
					// The root itself is walked here, and any other directory becomes a separate
					// task whose subtree is skipped, so each task covers only the files directly
					// in its root.
					if (dir.equals(root))
					{
						return FileVisitResult.CONTINUE;
					}
					
					FileExaminerService examiner = new FileExaminerService(index, dir, queue, completionService);
					// A null result means the pool rejected the task; SKIP_SIBLINGS then ends this
					// task's walk over the remaining entries of its root.
					if (completionService.submit(examiner) == null)
					{
						return FileVisitResult.SKIP_SIBLINGS;
					}
					
					return FileVisitResult.SKIP_SUBTREE;
				}
				
				@Override 
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
				{
					if (exc != null)
					{
						logger.warn("Exception for file {}: {}", file.toString(),exc.getMessage());
					}

					// An entry still reported as a directory is passed over without an access
					// failure; a failing root falls to the default, which rethrows into the catch
					// below.
					if (Files.isDirectory(file)){
						return FileVisitResult.CONTINUE;
					}
					// A file below the root that cannot be read counts as one access failure, and
					// the walk goes on with the rest of the directory.
					if (!file.equals(root)) {
						AccessFailureExaminer afe = new AccessFailureExaminer();
						afe.setIndex(index);
						afe.examine(file, null);
						queue.offer(afe);
						return FileVisitResult.CONTINUE;
					}
					
					return super.visitFileFailed(file, exc);
				}

				@Override 
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
				{
					if (exc != null)
					{
						logger.warn("Exception for file {}: {}", dir.toString(),exc.getMessage());
					}
					return super.postVisitDirectory(dir, exc);
				}
				});
		}
		catch(Exception e)
		{
			// Any failure of the walk replaces this task's examiners with a single access failure
			// for the root, dropping counts gathered before the failure.
			e.printStackTrace();
			logger.warn("Exception for {}: {}", root.toString(),e.getMessage());
			
			AccessFailureExaminer afe = new AccessFailureExaminer();
			afe.examine(root, null);
			examiners = new ExaminerList(Arrays.asList(afe));
			examiners.setSourceIndex(getIndex());
		}
		
		// Every examiner is stamped with this task's source index before queuing, since merge
		// combines only examiners with equal indices.
		for (FileExaminer e : examiners) {
			e.setIndex(index);
			queue.offer(e);
		}

		return examiners;
	}
	
	/**
	 * @return the index associated with this service
	 */
	public int getIndex()
	{
		return this.index;
	}


	/**
	 * Static method for running a set of <code>FileExaminer</code>s against the provided paths
	 * 
	 * @param paths
	 * @param statsListener The listener to provide callbacks for execution progress
	 * @return a {@link Future} referencing an {@link Map} of {@link ExaminerList}s by Integer path identifier
	 */
	public static Future<Map<Integer,ExaminerList>> run(List<Path> paths, final StorageAssessmentEventListener statsListener) {
		// A single-thread executor runs the coordination below, so the caller gets a future at
		// once.
		ExecutorService startService = Executors.newFixedThreadPool(1);

		Callable<Map<Integer, ExaminerList>> startCallable = new Callable<Map<Integer,ExaminerList>>() 
		{
			ExecutorService reducerService = null;
			long start;

			Map<Integer, ExaminerList>results;
			FileExaminerCompletionService completionService;
			
			private void terminate()
			{
				if (reducerService != null)
				{
					reducerService.shutdown();
				}
				logger.info("All done");
				logger.info("Elapsed: {} ================", JavaTools.humanReadableTime(System.currentTimeMillis() - start));
				
				startService.shutdown();				
				JavaTools.shutdownFileExaminerExecutor();
			}
			
			private Map<Integer, ExaminerList> convertResults(Map<Integer, Map<String, FileExaminer>> resultMap)
			{
				ServiceLoader<FileExaminer> loader = ServiceLoader.load(FileExaminer.class);
				Map<Integer, ExaminerList> results = new HashMap<>();
				
				for(Integer sourceIdx : resultMap.keySet())
				{
					Map<String, FileExaminer> map = resultMap.get(sourceIdx);
					ExaminerList list = new ExaminerList();
					results.put(sourceIdx, list);
					
					for (FileExaminer examiner : loader) {
						// Results are looked up by class name, so each examiner class gives at
						// most one merged entry per source.
						list.add(map.get(examiner.getClass().getName()));
					}
					list.add(map.get(AccessFailureExaminer.class.getName()));
				}
				
				return results;				
			}
			
			@Override
			public Map<Integer, ExaminerList> call() {
							
				// The completion service is sized to the number of roots; each root's position in
				// paths is its source index.
				completionService = new FileExaminerCompletionService(JavaTools.getFileExaminerExecutor(), paths.size());
				BlockingQueue<FileExaminer> queue =
				         new LinkedTransferQueue<>();
								
				// Start the reducer running in another thread
				reducerService = Executors.newFixedThreadPool(1, new ThreadFactory(){

					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, "aggregator");
					}
				});

				// The aggregator reads the same queue the tasks write to and is told how many
				// sources to expect.
				ExaminerAggregator reducer = new ExaminerAggregator(statsListener, queue, paths.size());
				Future<Map<Integer,Map<String, FileExaminer>>> reducerFuture = reducerService.submit(reducer);

				logger.info("==========================");
				logger.info("Examining {} sources", paths.size());
				start = System.currentTimeMillis();

				for (int i = 0; i < paths.size(); ++i) {
					Path root = paths.get(i);
					FileExaminerService examiner = new FileExaminerService(i, root, queue, completionService);
					completionService.submit(examiner);
				}

				// The total cannot reach zero early: a task submits its subdirectory tasks during
				// its own call, while its own future is still counted, so the loop ends only after
				// every task of every root has been taken.
				while (completionService.isFuturesRemaining()) 
				{
					try {
						Future<ExaminerList> completedFuture = completionService.take();
						ExaminerList list = completedFuture.get();

						int sourceIndex = list.getSourceIndex();

						// The per-source counter drops once per taken result; at zero no further
						// task of that root can appear, so its end marker is queued.
						if (completionService.isSourceComplete(sourceIndex))
						{
							logger.info("Source complete: {}", paths.get(sourceIndex));
							queue.offer(new EndOfSourceExaminer(sourceIndex));
							logger.info("Offered EndOfSourceExaminer");
						}
					}
					catch (ExecutionException e) {
						Throwable cause = e.getCause();

						logger.warn("Error processing path: {}", cause);
					} catch (InterruptedException e) {
						logger.warn("Interrupted");
						queue.offer(new NullExaminer());
						terminate();
						break;
					}
				}
				
				// NullExaminer marks the end of all input on the queue, after every per-source
				// marker.
				queue.offer(new NullExaminer());
				logger.info("Offered NullExaminer");
				Map<Integer, Map<String, FileExaminer>> resultMap = null;
				
				while (true) {
					try {
						// The timeout is 5000 seconds. On timeout or interruption, the wait is
						// retried without limit; a failed aggregator fails the whole run.
						resultMap = reducerFuture.get(5000, TimeUnit.SECONDS);
						logger.info("Results pulled from aggreator");
						break;
					} catch (ExecutionException ee) { 
						ee.printStackTrace();
						terminate();
						throw new IllegalStateException(ee.getCause());
					} catch (InterruptedException | TimeoutException e) {
						e.printStackTrace();
					}
				}
				
				terminate();
				// This rebuilds each source's list in ServiceLoader order, then the access failures;
				// an examiner class that produced no result is added as null.
				results = convertResults(resultMap);
				return results;
			}
		};

		return startService.submit(startCallable);
	}

	/**
	 * Runs one hard-coded root with no event listener and does not wait on the returned future.
	 */
	public static void main(String[] args) {

		List<Path> roots = new ArrayList<Path>();
		roots.add(Paths.get("/Volumes/Groups/Engineering/StrongBox"));

		run(roots, null);
	}

}

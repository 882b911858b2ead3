package com.fenmerel.tools.spi.examiner;

import com.fenmerel.tools.JavaTools;
import com.fenmerel.tools.storage.examiner.StorageAssessmentEvent;
import com.fenmerel.tools.storage.examiner.StorageAssessmentEventListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class collects the various data points and summarises the information
 * from the inbound queue of FileExaminer instances.<p>
 * 
 * The statistics are kept in a Map, keyed on the source index, where its
 * value is a Map of FileExaminer instances keyed by class name, one for each
 * FileExaminer implementation identified.  The collected data is periodically
 * written to temporary cache files and merged back in once the inbound queue
 * has been drained.<p>
 */
public class ExaminerAggregator implements Callable<Map<Integer, Map<String, FileExaminer>>> {
	/**
	 * Drains the examiner queue until a NullExaminer arrives and merges each result into the map
	 * slot for its source index and class.
	 */
	private static final Logger logger 					= LoggerFactory.getLogger(ExaminerAggregator.class.getName());

	private static final int	MAX_GROUP_LIMIT			= 1000;

	private static final String BASE_CACHE_NAME 		= "examiner-cache";
	private static final float  FREE_SPACE_THRESHOLD 	= 10F;
	private static final int 	MAX_CONSECUTIVE_THRESHOLD_VIOLATIONS = 5;
	private static final long 	CACHE_COUNT_THRESHOLD 	= 100000L;
	private static final long	CACHE_TIME_MILLIS		= 30L * 60L * 1000L;		// 30 minutes in milliseconds

	private BlockingQueue<FileExaminer> queue;
	private Map<Integer, Map<String, FileExaminer>> examinerMap;

	private List<Path>		   cacheFiles = new ArrayList<Path>();

	private StorageAssessmentEventListener statsListener;
	private long[]	dirCounts;
	private int[]	limits;
	private int 	size = 10;
	private long[]	fileCounts;

	private int belowCount = 0;
	private int persisted = 0;

	private Runtime rt = Runtime.getRuntime();

	private long cacheStartTime;

	private boolean cacheRequired = false;
	
	long objectCount;

	public ExaminerAggregator(StorageAssessmentEventListener statsListener, BlockingQueue<FileExaminer> queue, int size) {
		this.statsListener = statsListener;
		this.queue = queue;
		this.size = size;

		fileCounts = new long[size];
		dirCounts  = new long[size];
		limits	   = new int[size];

		
		Arrays.fill(fileCounts, 0);
		Arrays.fill(dirCounts, 0);
		// Progress events start at every file and grow tenfold, up to MAX_GROUP_LIMIT, as the
		// counts rise.
		Arrays.fill(limits, 1);

		initMap();
	}

	private void initMap() {
		// Pre-populate each file-type category FileExaminer objects per source dir
		examinerMap = new HashMap<>();

		for (int i = 0; i < size; i++) {
			Map<String, FileExaminer>	submap = new HashMap<String, FileExaminer>();
			examinerMap.put(i, submap);
			
			// A new loader is created for each source so every index gets its own examiner
			// instances instead of shared ones.
			ServiceLoader<FileExaminer> loader = ServiceLoader.load(FileExaminer.class);
			for (FileExaminer	examiner : loader) {	// May not be the same instance as the one in the Manager!
				examiner.setIndex(i);
				submap.put(examiner.getClass().getName(), examiner);
			}
			
			// Add a special examiner that records files that cannot be assessed due to access rights issues 
			FileExaminer accessFailures = new AccessFailureExaminer();
			accessFailures.setIndex(i);
			submap.put(AccessFailureExaminer.class.getName(), accessFailures);
		}
	}

	/**
	 * Checks whether the FileExaminer consumed from the inbound queue is the
	 * NullExaminer that signals the end of the work.
	 * 
	 * @param inbound
	 * @return true if the inbound FileExaminer is the NullExaminer, false otherwise
	 */
	private boolean checkForComplete(FileExaminer inbound) {
		if (inbound instanceof NullExaminer) {
			logger.info("Pulled NullExaminer from queue");

			if (statsListener != null) {
				for (int i = 0; i < size; i++) {
					long	fileCount = fileCounts[i];
					long	dirCount  = dirCounts[i];

					// The final event for every source is sent with its last file and directory
					// totals, whatever the limit.
					statsListener.handleEvent(new StorageAssessmentEvent(i, Long.valueOf(fileCount), Long.valueOf(dirCount), true));
				}
			}
			
			return true;
		}

		return false;
	}

	/**
	 * Takes the inbound stats from the producing tasks and consolidates them
	 * in the examiner map for the inbound source index.
	 * 
	 * @param inbound
	 */
	private void mergeStats(FileExaminer inbound) {
		int	idx = inbound.getIndex();

		Map<String, FileExaminer>	examiners = examinerMap.get(idx);
		// Each source's map must already hold an examiner of the inbound class; an unknown class
		// gives null and a NullPointerException here.
		FileExaminer	examiner = examiners.get(inbound.getClass().getName());

		if (!examiner.merge(inbound)) {
			logger.warn("Unable to merge inbound {} stats for examiner {}", inbound.getClass().getSimpleName(), examiner.getClass().getSimpleName());
		}

		// Do the bookkeeping for the event management
		if (inbound instanceof FileCountExaminer) {
			if (statsListener != null) {
				fileCounts[idx]  += ((FileCountExaminer)inbound).getCount();
				dirCounts[idx]++;

				// Events are sent only on exact multiples, so a count that jumps past a multiple
				// sends no event for that step.
				if ((fileCounts[idx] % limits[idx]) == 0) {			// Only report an event when the count is a multiple of the limit
					statsListener.handleEvent(new StorageAssessmentEvent(inbound.getIndex(), Long.valueOf(fileCounts[idx]), Long.valueOf(dirCounts[idx])));

					// Example: with the limit at 10, once the file count reaches 100 the limit
					// becomes 100, and it never goes above 1000.
					if (fileCounts[idx] >= (limits[idx] * 10)) {
						limits[idx] = Math.min((limits[idx] * 10), MAX_GROUP_LIMIT);
						logger.debug("Adjusted limit[{}] to {}", idx, limits[idx]);
					}
				}
			}
		}
	}

	private boolean cacheDataAsRequired() {
		boolean	cached = false;

		return cached;
	}

	/**
	 * Reload the cache files into the examiner map. Called once the inbound queue
	 * has been drained.
	 * 
	 */
	private void loadFromCache() {
		logger.info("Persisted: {}, cacheFiles.size: {}", persisted, cacheFiles.size());

		for (Path p : cacheFiles) {
			// readCache returns null for a file it cannot read, and iterating over that null map
			// throws.
			Map<Integer, Map<String, FileExaminer>>	map = readCache(p);
			
			try {
				// Delete the temp file once consumed
				Files.delete(p);
			}
			catch (Exception e) {
				logger.warn("Unable to delete temp file - {}", p.toString());
			}
			
			logger.info("Loaded from cache {}", p.toString());

			// Now we must merge the in-memory examinerMap with this extracted map.
			for (Integer idx : map.keySet()) {
				Map<String, FileExaminer> cachedSubMap = map.get(idx);
				Map<String, FileExaminer> agSubMap     = examinerMap.get(idx);
				
				for (FileExaminer agExaminer : agSubMap.values()) {
					FileExaminer	cachedExaminer = cachedSubMap.get(agExaminer.getClass().getName());
					
					// Every in-memory examiner expects the cached map to hold the same class
					// names, since both maps come from the same loader.
					if (!agExaminer.merge(cachedExaminer)) {
						logger.warn("Unable to merge cached {} stats for examiner {}", cachedExaminer.getClass().getSimpleName(), agExaminer.getClass().getSimpleName()); 
					}
				}
			}									
		}
	}

	@Override
	public Map<Integer, Map<String, FileExaminer>> call() throws Exception {
		cacheStartTime = System.currentTimeMillis();
		Timer t = new Timer();
        // Every thirty minutes the current totals are written to a temp file and the map is
        // rebuilt empty, which keeps memory bounded; the lock, which is the aggregator and not the
        // map it replaces, stops this from overlapping a merge.
        t.schedule(new TimerTask() {
            public void run() {
            	synchronized(ExaminerAggregator.this) {
            		Path p = cacheData();
            		if (p != null) {
            			persisted++;
            			cacheFiles.add(p);
            			logger.info("Cached data ({}) to {}", examinerMap.size(), p.toString());
            			JavaTools.recordMemoryStats();
            			initMap();
            			cacheStartTime = System.currentTimeMillis();
            		}
            	}
            }
        }, CACHE_TIME_MILLIS, CACHE_TIME_MILLIS);		// Performed once every thirty minutes from starting (x milliseconds later)

        // Starting the loop 
		while (true) {
			FileExaminer inbound;
			try {
				inbound = queue.take();
			} catch (InterruptedException e) {
				// An interrupted wait ends the task, so the timer must not outlive it.
				t.cancel();
				throw e;
			}

			// The queue must end with a NullExaminer or this loop blocks in take forever.
			if (this.checkForComplete(inbound)) {
				break;
			}
			else {
				if (inbound instanceof EndOfSourceExaminer) {
					EndOfSourceExaminer	ex = (EndOfSourceExaminer)inbound;
					if (statsListener != null) {
						statsListener.handleEvent(new StorageAssessmentEvent(ex.getSourceIndex(), true));
					}
				}
				else {
					synchronized(this) {
						mergeStats(inbound);
					}
				}
			}
		}

		// The timer is cancelled before the merge so no snapshot can be taken while the cached
		// data is being loaded back.
		t.cancel();
		synchronized(this) {
			loadFromCache();
		}
		
		return examinerMap;
	}

	private Path cacheData() {
		OutputStream os = null;
		ObjectOutputStream oos = null;

		try {
			// Each snapshot goes to a new temp file, and loadFromCache deletes that file after
			// reading it.
			File	temp = File.createTempFile(BASE_CACHE_NAME, ".tmp");

			os = Files.newOutputStream(temp.toPath());
			oos = new ObjectOutputStream(os);
			// Every examiner in the map must be Serializable or this write fails and the snapshot
			// is dropped with only a warning.
			oos.writeObject(examinerMap);

			return temp.toPath();
		}
		catch (IOException e) {
			logger.warn("Cache write failed: {}", e.getMessage());
			return null;
		}
		finally {
			// Close the object stream first so its buffered data reaches the file
			try { if (oos != null) oos.close(); } catch (IOException e) {}
			try { if (os != null) os.close(); } catch (IOException e) {}
		}
	}

	private Map<Integer, Map<String, FileExaminer>> readCache(Path path) {
		InputStream is = null;
		ObjectInputStream ois = null;

		try {
			is = Files.newInputStream(path);
			ois = new ObjectInputStream(is);
			@SuppressWarnings("unchecked")
			Map<Integer, Map<String, FileExaminer>>	map = (Map<Integer, Map<String, FileExaminer>>) ois.readObject();

			return map;
		}
		catch (IOException | ClassNotFoundException e) {
			return null;
		}
		finally {
			try { if (is != null) is.close(); } catch (IOException e) {}
			try { if (ois != null) ois.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Compares the speed of a class-name map lookup against a linear merge search over a list,
	 * across 250 million random merges.
	 */
	public static void main(String[] args) {
		ServiceLoader<FileExaminer>	loader = ServiceLoader.load(FileExaminer.class);

		int	size       = 40;
		int	iterations = 250000000;

		ExaminerList	examiners = new ExaminerList();

		// Pre-populate each file-type category FileExaminer objects per source dir
		Map<Integer, Map<String, FileExaminer>>	map = new HashMap<Integer, Map<String, FileExaminer>>();

		for (int i = 0; i < size; i++) {
			Map<String, FileExaminer>	sourceMap = new HashMap<String, FileExaminer>();
			map.put(i, sourceMap);

			for (FileExaminer	examiner : loader) {	// May not be the same instance as the one in the Manager!
				sourceMap.put(examiner.getClass().getName(), examiner);

				// Use the first (source 0) to create the list of examiners
				if (i == 0) {
					examiners.add(examiner);
				}
			}
		}

		Random	r = new Random();

		long start = System.currentTimeMillis();
		for (int i = 0; i < iterations; i++) {
			int	idx = r.nextInt(examiners.size());
			int source = r.nextInt(size);

			FileExaminer	inbound = examiners.get(idx);

			Map<String, FileExaminer>	sourceMap = map.get(source);
			FileExaminer e = sourceMap.get(inbound.getClass().getName());

			e.merge(inbound);
		}

		long delta = System.currentTimeMillis() - start;
		System.out.println("Elapsed: " + JavaTools.humanReadableTime(delta));

		// ================================================================================

		Map<Integer, ExaminerList> map2 = new HashMap<Integer, ExaminerList>();

		for (int i = 0; i < size; i++) {
			ExaminerList list = new ExaminerList();
			map2.put(i, list);

			for (FileExaminer examiner : loader) {
				list.add(examiner);
			}
		}

		start = System.currentTimeMillis();
		for (int i = 0; i < iterations; i++) {
			int idx = r.nextInt(examiners.size());
			int source = r.nextInt(size);

			FileExaminer inbound = examiners.get(idx);

			ExaminerList list = map2.get(source);

			for (FileExaminer e : list) {
				if (e.merge(inbound)) {
					break;
				}
			}
		}

		delta = System.currentTimeMillis() - start;
		System.out.println("Elapsed: " + JavaTools.humanReadableTime(delta));
	}
}

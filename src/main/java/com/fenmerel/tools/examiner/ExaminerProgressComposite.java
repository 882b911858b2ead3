/*
 * Shows a progress panel for a file examination over a list of source paths. It has one block of
 * file and directory counts per source, a state line with an elapsed-time clock, and Cancel/Close
 * and details buttons. The constructor builds the widgets and registers a shell listener; callers
 * then supply paths with setSourcePaths, and the first shell activation after that starts a
 * one-second clock and submits the paths to FileExaminerService. Progress events arrive through
 * StatsEventListener and are replayed on the UI thread, updating the per-source labels; the final
 * event stops the clock and collects the results.
 */
package com.fenmerel.tools.examiner;

import com.fenmerel.tools.JavaTools;
import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;
import com.fenmerel.tools.banner.BannerData;
import com.fenmerel.tools.banner.StrongBoxBanner;
import com.fenmerel.tools.spi.cache.CacheMapService;
import com.fenmerel.tools.spi.examiner.ExaminerList;
import com.fenmerel.tools.spi.examiner.FileExaminerService;
import com.fenmerel.tools.storage.examiner.StorageAssessmentEvent;
import com.fenmerel.tools.storage.examiner.StorageAssessmentEventListener;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing ToolsConstants lets text keys such as TOOLS_CANCEL and SHOW_RESULTS be used
 * unqualified.
 */
public class ExaminerProgressComposite extends Composite implements ToolsConstants {

    private final static Logger logger = LoggerFactory.getLogger(
            ExaminerProgressComposite.class.getName());

    private static final Localizer localizer = Localizer.getInstance();

    /**
     * The task-complete marker image is looked up in this shared cache by a localized key.
     */
    protected final static CacheMapService<Image> imageCache = CacheMapService.getCache(Image.class);
    protected final static CacheMapService<Font> fontCache = CacheMapService.getCache(Font.class);

    private Composite statsComp;
    private Composite stateComp;

    /**
     * Per-source count labels, indexed by the path's position in the list given to setSourcePaths;
     * null until that call, and event indices are used directly as array indexes.
     */
    private Label[] files;
    private Label[] directories;

    /**
     * One completion marker per source; each carries its image in setData and only displays it
     * once that source reports complete.
     */
    private CLabel[] completeMarkers;
    private Label stateLabel;

    public enum State {
        Idle, Running, Canceled, Complete
    }

    /**
     * Milliseconds since the clock started; written only by the timer's UI-thread task, so it
     * stops advancing once the timer is shut down and stays 0 if no run starts.
     */
    private long elapsedTime = 0;

    private List<Path> sourceList;
    /**
     * Handle of the running examination; null until the first shell activation with sources, and
     * used as the lock object in both cancel and the completion handler.
     */
    private Future<Map<Integer, ExaminerList>> future;
    /**
     * Set only when all sources complete, the future was not cancelled and get() succeeded;
     * otherwise it stays null.
     */
    private Map<Integer, ExaminerList> results;
    private ShellAdapter shellAdapter;
    private Button cancel;
    private Button details;

    private State state = State.Idle;

    /**
     * Non-null only while the clock runs; the cancel path and the completion handler both shut it
     * down and null it.
     */
    private ScheduledExecutorService timerService = null;
    private Label timing;
    private long start;

    private Listener cancelListener = null;
    private Listener detailsListener = null;
    private StateChangeListener stateChangeListener;
    private Display display;

    private BannerData headerData;
    private BannerData footerData;

    public ExaminerProgressComposite(Composite parent, int style) {
        this(parent, style, null, null);
    }

    public ExaminerProgressComposite(Composite parent, int style, BannerData headerData,
            BannerData footerData) {
        // The superclass constructor must run first because build adds child widgets to this
        // composite.
        super(parent, style);
        this.headerData = headerData;
        this.footerData = footerData;
        build();
        // Captured once so timer and event callbacks can post work with asyncExec.
        display = getShell().getDisplay();
        // The examination start is tied to shell activation through this adapter, not to
        // construction.
        getShell().addShellListener(getShellAdapter());
    }

    /**
     * Lazily creates a single adapter, so repeated calls return the same instance.
     */
    private ShellAdapter getShellAdapter() {
        if (shellAdapter == null) {
            shellAdapter = new MyShellAdapter();
        }
        return shellAdapter;
    }

    /**
     * The constructor has already built the details button, so the listener is attached at once;
     * each call adds another listener without removing the previous one.
     */
    public void setDetailsListener(Listener detailsListener) {
        this.detailsListener = detailsListener;
        if (details != null) {
            details.addListener(SWT.Selection, detailsListener);
        }
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    /**
     * Lays out one column: an optional header banner, a content area that takes the spare space,
     * and an optional footer banner.
     */
    public void build() {
        state = State.Idle;
        GridLayout layout = new GridLayout(1, true);
        this.setLayout(layout);
        // create the header
        if (headerData != null) {
            StrongBoxBanner headerBanner = new StrongBoxBanner(this);
            headerBanner.init(headerData);
            headerBanner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        // create content space
        Composite mine = new Composite(this, SWT.NONE);
        mine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        mine.setLayout(new GridLayout(2, false));
        // add the content
        buildContent(mine);
        // create the footer
        if (footerData != null) {
            StrongBoxBanner footerBanner = new StrongBoxBanner(this);
            footerBanner.init(footerData);
            footerBanner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }

    /**
     * Touches widgets, so it must run on the UI thread. After the first update the label reads,
     * for example, "Running:", while the initial text set in buildHeader has no colon. The
     * listener is called through asyncExec, so it runs after the current UI task finishes.
     */
    private void updateState(State state) {
        this.state = state;
        stateLabel.setText(state.toString() + ":");
        // refresh the composite
        stateComp.layout();
        if (stateChangeListener != null) {
            final StateChangeEvent event = new StateChangeEvent(state);
            getShell().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    stateChangeListener.stateChanged(event);
                }
            });
        }

    }

    /**
     * Adds rows that each span both columns of the content grid; the separator above the state
     * line appears only when a header banner exists.
     */
    private void buildHeader(Composite parent) {
        if (headerData != null) {
            Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.horizontalSpan = 2;
            line.setLayoutData(gd);
        }
        stateComp = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 2;
        stateComp.setLayoutData(gd);
        stateComp.setLayout(new GridLayout(2, false));
        stateLabel = new Label(stateComp, SWT.NONE);
        stateLabel.setText(state.toString());
        // The state label takes the spare width and aligns right, so it and the timing label sit
        // together at the right edge.
        gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        stateLabel.setLayoutData(gd);
        timing = new Label(stateComp, SWT.NONE);
        timing.setText("");
        gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        timing.setLayoutData(gd);
        Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 2;
        line.setLayoutData(gd);
    }

    /**
     * Empty grid that setSourcePaths fills later; it takes all spare vertical space.
     */
    private void buildStatsComposite(Composite parent) {
        statsComp = new Composite(parent, SWT.NONE);
        statsComp.setLayout(new GridLayout(2, true));
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.horizontalSpan = 2;
        statsComp.setLayoutData(gd);
    }

    private void buildCancelButton(Composite parent) {
        cancel = new Button(parent, SWT.PUSH);
        cancel.setText(localizer.getText(TOOLS_CANCEL));
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        cancel.setLayoutData(fd);
        cancel.addListener(SWT.Selection, getCancelListener());
    }

    /**
     * Must run after buildCancelButton, because its right edge is attached to the cancel button.
     * It stays disabled until all sources finish without cancellation.
     */
    private void buildDetailsButton(Composite parent) {
        details = new Button(parent, SWT.PUSH);
        details.setText(localizer.getText(SHOW_RESULTS));
        details.setEnabled(false);
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.right = new FormAttachment(cancel, 0);
        details.setLayoutData(fd);
        if (detailsListener != null) {
            details.addListener(SWT.Selection, detailsListener);
        }
    }

    /**
     * The FormLayout puts cancel at the top-right corner and details directly to its left.
     */
    private void buildButtons(Composite parent) {
        Composite mine = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.horizontalSpan = 2;
        mine.setLayoutData(gd);
        mine.setLayout(new FormLayout());
        buildCancelButton(mine);
        buildDetailsButton(mine);
    }

    private void buildContent(Composite parent) {
        buildHeader(parent);
        buildStatsComposite(parent);
        buildButtons(parent);
    }

    /**
     * Gap in pixels between rows inside each source's block.
     */
    private int MARGIN = 5;

    /**
     * Builds one source's block: a wrapping path label across the top with a 400-pixel width hint,
     * Files and Directories rows indented by 20, a bottom separator and the completion marker at
     * the bottom right. The count labels and marker are stored at idx so events can address them
     * by source index.
     */
    private void addStatsComposite(int idx, Path source, Composite parent) {
        Composite mine = new Composite(parent, SWT.NONE);
        FormLayout layout = new FormLayout();
        mine.setLayout(layout);
        GridData grid = new GridData(SWT.FILL, SWT.CENTER, true, false);
        grid.horizontalSpan = 2;
        mine.setLayoutData(grid);
        Label pathLabel = new Label(mine, SWT.LEFT | SWT.WRAP);
        pathLabel.setText(source.toString());
        FormData fd = new FormData();
        fd.width = 400;
        fd.left = new FormAttachment(0, 0);
        fd.top = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        pathLabel.setLayoutData(fd);
        CLabel cl = new CLabel(mine, SWT.NONE);
        // The image is only stored as data here, so the marker stays blank until the
        // source-complete event copies it in.
        Image img = imageCache.getFromCache(localizer.getText(TOOLS_TASK_COMPLETE_IMAGE));
        cl.setData(img);
        completeMarkers[idx] = cl;
        fd = new FormData();
        // The marker is inset by the image width and sized to the image plus 6; for a 16x16 image
        // it is 22x22 and ends 16 pixels from the right edge.
        fd.right = new FormAttachment(100, -img.getImageData().width);
        fd.bottom = new FormAttachment(100, -MARGIN);
        fd.width = img.getImageData().width + 6;
        fd.height = img.getImageData().height + 6;
        cl.setLayoutData(fd);
        Label filesLabel = new Label(mine, SWT.NONE);
        filesLabel.setText("Files:");
        fd = new FormData();
        fd.width = 100;
        fd.left = new FormAttachment(0, 20);
        fd.top = new FormAttachment(pathLabel, MARGIN);
        filesLabel.setLayoutData(fd);
        files[idx] = new Label(mine, SWT.NONE);
        files[idx].setText("0");
        fd = new FormData();
        fd.left = new FormAttachment(filesLabel, 0);
        fd.top = new FormAttachment(pathLabel, MARGIN);
        fd.right = new FormAttachment(cl, MARGIN);
        files[idx].setLayoutData(fd);
        Label directoriesLabel = new Label(mine, SWT.NONE);
        directoriesLabel.setText("Directories:");
        fd = new FormData();
        fd.width = 100;
        fd.left = new FormAttachment(0, 20);
        fd.top = new FormAttachment(filesLabel, MARGIN);
        directoriesLabel.setLayoutData(fd);
        directories[idx] = new Label(mine, SWT.NONE);
        directories[idx].setText("0");
        fd = new FormData();
        fd.left = new FormAttachment(directoriesLabel, 0);
        fd.top = new FormAttachment(files[idx], MARGIN);
        fd.right = new FormAttachment(cl, MARGIN);
        directories[idx].setLayoutData(fd);
        Label line = new Label(mine, SWT.SEPARATOR | SWT.HORIZONTAL);
        fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.top = new FormAttachment(directoriesLabel, MARGIN);
        fd.right = new FormAttachment(100, 0);
        line.setLayoutData(fd);
    }

    /**
     * The scheduler fires immediately and then every second; each tick only posts work to the UI
     * thread, where elapsed time is recomputed from start, so late ticks don't make the clock
     * drift.
     */
    private void startTimer() {
        start = System.currentTimeMillis();
        timerService = Executors.newSingleThreadScheduledExecutor();
        timerService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                display.asyncExec(new Runnable() {
                    public void run() {
                        elapsedTime = System.currentTimeMillis() - start;
                        // A queued tick can still run after the panel is disposed, so it stops
                        // before touching the label.
                        if (timing.isDisposed()) {
                            return;
                        }
                        timing.setText(JavaTools.formatTimeDuration(elapsedTime));
                        // refresh the composite
                        stateComp.layout();
                    }
                });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Must be called before the shell's first activation, since the run starts with whatever list
     * is set then. A second call replaces the arrays and appends new blocks without removing the
     * old ones. An empty list adds no blocks, yet the state still becomes Running.
     */
    public void setSourcePaths(List<Path> sources) {
        sourceList = sources;

        files = new Label[sources.size()];
        directories = new Label[sourceList.size()];
        completeMarkers = new CLabel[sourceList.size()];

        for (int i = 0; i < sourceList.size(); i++) {
            addStatsComposite(i, sources.get(i), statsComp);
        }
        // if only one source, add an empty composite
        if (sourceList.size() == 1) {
            Composite mine = new Composite(statsComp, SWT.NONE);
            FillLayout layout = new FillLayout();
            mine.setLayout(layout);
            GridData grid = new GridData(SWT.FILL, SWT.CENTER, true, false);
            grid.horizontalSpan = 1;
            mine.setLayoutData(grid);
        }

        // refresh the composite
        statsComp.layout();
        // The state is reported as Running here, although the examination itself starts on shell
        // activation.
        updateState(State.Running);
    }

    private Listener getCancelListener() {
        if (cancelListener == null) {
            cancelListener = new CancelListener();
        }
        return cancelListener;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public Map<Integer, ExaminerList> getResults() {
        return results;
    }

    /**
     * The button text is the mode flag: while it equals the localized cancel text, this stops the
     * run; once completion has set it to "Close", a click disposes the shell. closing is true when
     * called from shellClosed, where the shell is already closing, so it is not disposed again.
     */
    private void cancel(boolean closing) {
        // the first time this is run, Cancel
        // after done running, changes to Close
        if (cancel.getText().equals(localizer.getText(TOOLS_CANCEL))) {
            if (future != null) {
                // Locks on the same future as the completion handler.
                synchronized (future) {
                    try {
                        // Only an unfinished run is cancelled and marked Canceled; cancel(true)
                        // also interrupts the task. If the run has already finished, nothing
                        // changes here and the completion event sets the state.
                        if (!future.isDone()) {
                            future.cancel(true);
                            updateState(State.Canceled);
                            if (timerService != null) {
                                timerService.shutdown();
                                timerService = null;
                            }
                            while (!future.isDone()) {
                                future.get(5, TimeUnit.SECONDS);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // close the shell
            if (!closing) {
                getShell().dispose();
            }
        }
    }

    /**
     * Routes Cancel/Close button clicks to cancel(false).
     */
    class CancelListener implements Listener {

        @Override
        public void handleEvent(Event event) {
            cancel(false);
        }
    }

    class MyShellAdapter extends ShellAdapter {

        @Override
        public void shellActivated(ShellEvent e) {
            // Activation can happen many times, for example each time the window regains focus;
            // the null check on future allows only one run. Nothing starts while the list is unset
            // or empty.
            if (future == null && sourceList != null && !sourceList.isEmpty()) {
                startTimer();
                future = FileExaminerService.run(sourceList, new StatsEventListener());
            }
        }

        @Override
        public void shellClosed(ShellEvent e) {
            // Closing the window during a run cancels the examination and stops the clock.
            cancel(true);
            super.shellClosed(e);
        }

    }

    /**
     * Events may arrive outside the UI thread, so all widget work is posted through
     * display.asyncExec.
     */
    class StatsEventListener implements StorageAssessmentEventListener {

        public void handleEvent(Event event) {
            // Once the display is disposed, asyncExec can no longer be used, so the event is
            // dropped.
            if (display.isDisposed()) {
                return;
            }
            display.asyncExec(new Runnable() {

                public void run() {
                    // Checked again inside the task, because the panel or shell can be disposed
                    // between posting and running.
                    if (isDisposed() || getShell() == null || getShell().isDisposed()) {
                        // we went away, so don't mess with the shell
                        return;
                    }
                    StorageAssessmentEvent gse = (StorageAssessmentEvent) event;
                    // A source-complete event only reveals that source's marker and returns before
                    // the count update, so its labels keep the values from the previous event.
                    if (gse.isSourceComplete()) {
                        logger.info("Data source complete: {}", gse.getIndex());
                        // mark the complete marker container
                        CLabel cl = completeMarkers[gse.getIndex()];
                        cl.setImage((Image) cl.getData());
                        cl.pack();
                        return;
                    }
                    files[gse.getIndex()].setText("" + gse.getFileCount());
                    directories[gse.getIndex()].setText("" + gse.getDirectoryCount());
                    // On the final event the counts are applied first, then the panel switches to
                    // its finished mode.
                    if (gse.isAllSourcesComplete()) {
                        // This literal no longer matches the localized cancel text, so the next
                        // click in cancel() closes the shell.
                        cancel.setText("Close");
                        details.setEnabled(!future.isCancelled());
                        // A cancelled run keeps its Canceled state instead of being reported
                        // Complete.
                        if (state != State.Canceled) {
                            updateState(State.Complete);
                        }
                        if(timerService != null) {
                            timerService.shutdown();
                            timerService = null;
                        }
                        if (future != null) {
                            synchronized (future) {
                                try {
                                    // get() on a cancelled future throws CancellationException, so
                                    // the check comes first; otherwise get() blocks the UI thread
                                    // until the result is available.
                                    if (!future.isCancelled()) {
                                        results = future.get();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    // A failed examination has no results to show.
                                    details.setEnabled(false);
                                }
                            }
                        }
                    }

                }
            });
        }
    }
}

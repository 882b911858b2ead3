/*
 * Runs a standalone SWT window whose path list is seeded from the command-line arguments, and
 * keeps it open until it is closed. main builds the window and runs the event loop until the shell
 * is disposed, then clears all caches and disposes the display. Start passes the list's current
 * contents to examine, which copies them, builds a banner from the cached image and opens a dialog
 * holding a progress panel given those sources. The panel's details listener later opens an
 * ExaminerResultsShell from that panel's results and elapsed time. The About button opens an
 * AboutDialog whose open-source link launches LINK.
 */
package com.fenmerel.tools.example;

import com.fenmerel.tools.AboutDialog;
import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;
import com.fenmerel.tools.banner.BannerData;
import com.fenmerel.tools.examiner.ExaminerProgressComposite;
import com.fenmerel.tools.examiner.ExaminerResultsShell;
import com.fenmerel.tools.license.LicenseManager.FeatureCode;
import com.fenmerel.tools.multipath.MultiPathSelectionComposite;
import com.fenmerel.tools.spi.cache.CacheMapService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The storage-assessment flow as its program joins the library: choose directories, examine them,
 * see the report and request a license. The directories given as arguments start in the list.
 */
public class StorageAssessment implements ToolsConstants {

	private static final Localizer localizer = Localizer.getInstance();
	private static final String BANNER_IMAGE = "images/banner.png";
	/**
	 * Launched through Program.launch when the About dialog's open-source link is followed.
	 */
	private static final String LINK = "https://www.eclipse.org/swt/";

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText(localizer.getText(STORAGE_ASSESSMENT_TITLE));
		shell.setLayout(new GridLayout(1, false));

		// Each argument becomes a Path without checking that it exists; Paths.get throws
		// InvalidPathException for a string the file system cannot parse.
		List<Path> paths = new ArrayList<>();
		for (String arg : args) {
			paths.add(Paths.get(arg));
		}
		MultiPathSelectionComposite pathList = new MultiPathSelectionComposite(shell, SWT.NONE,
				"Directories to examine:", 5, paths);
		pathList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		Button start = new Button(buttons, SWT.PUSH);
		start.setText("Start");
		// getSourceList is read when Start is clicked, so paths added or removed after startup are
		// included.
		start.addListener(SWT.Selection, e -> examine(shell, pathList.getSourceList()));
		Button about = new Button(buttons, SWT.PUSH);
		about.setText("About");
		about.addListener(SWT.Selection, e -> {
			AboutDialog dialog = new AboutDialog(shell, localizer.getText(ABOUT_PRODUCT_TITLE),
					localizer.getText(TOOLS_VERSION), "Copyright (c) Fenmerel", ABOUT_IMAGE,
					"Built with <a>SWT and JFace</a>");
			dialog.setOpenSourceListener(event -> Program.launch(LINK));
			dialog.open();
		});

		shell.setSize(600, 400);
		shell.open();
		// The standard SWT loop dispatches pending events and sleeps when there are none, until
		// the main shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		CacheMapService.clearAll();
		display.dispose();
	}

	/**
	 * Opens the progress panel, which starts examining the sources when its shell is activated.
	 * A null list means the directory list has already shown its error.
	 */
	private static void examine(Shell parent, List<Path> sourceList) {
		if (sourceList == null) {
			return;
		}
		// The copy keeps this run's sources fixed even if the list behind sourceList changes
		// afterwards, and the results shell reports the same list.
		List<Path> sources = new ArrayList<>(sourceList);
		CacheMapService<Image> imageCache = CacheMapService.getCache(Image.class);
		// The banner resource must be on the class path, because BannerData receives both its URL
		// string and the cached image.
		Image banner = imageCache.getFromCache(BANNER_IMAGE);
		BannerData header = new BannerData(StorageAssessment.class.getResource("/" + BANNER_IMAGE).toString(), null,
				banner, null, null, SWT.LEFT);

		// As a child of the main shell, the dialog stays above it and is disposed along with it.
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(localizer.getText(STORAGE_ASSESSMENT_TITLE));
		shell.setLayout(new FillLayout());
		ExaminerProgressComposite progress = new ExaminerProgressComposite(shell, SWT.NONE, header, null);
		// The results and the elapsed time are read when the listener fires, not when it is set.
		progress.setDetailsListener(e -> {
			String version = localizer.getText(TOOLS_VERSION);
			Image image = imageCache.getFromCache(localizer.getText(ABOUT_IMAGE));
			// Each firing opens a new results shell sized 1000 by 700 pixels, titled with the
			// product title followed by the version.
			new ExaminerResultsShell(new Point(1000, 700), image, FeatureCode.SaveAndPrintStorageStats, version)
					.buildAndDisplay(progress.getResults(), sources,
							localizer.getText(STORAGE_ASSESSMENT_TITLE) + " " + version, progress.getElapsedTime());
		});
		progress.setSourcePaths(sources);
		shell.pack();
		shell.open();
	}
}

package com.fenmerel.tools;

import com.fenmerel.tools.spi.cache.CacheMapService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 
 * A simple HTML browser implementation supporting construction from a string of HTML or a URL
 *
 */
public class BrowserShell implements ToolsConstants {
	
	protected static final CacheMapService<Image> imageCache = CacheMapService.getCache(Image.class);
	protected static final Localizer localizer = Localizer.getInstance();

	/**
	 * This is a lazily created, unsynchronized singleton, so it is expected to be used from the
	 * SWT UI thread only.
	 */
	private static BrowserShell theInstance;
	private ToolBar toolbar = null;
	private ToolItem save;
	private ToolItem print;
	
	private Composite toolbarComposite;
	private FormLayout toolbarLayout;
	
	private Shell shell;
	private Browser browser;
	
	private String docType = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
	
	/**
	 * 
	 * @return the singleton instance of the browser shell
	 */
	public static BrowserShell getInstance() {
		if (theInstance == null) {
			theInstance = new BrowserShell();
		}
		
		return theInstance;
	}
	
	/**
	 * Get the shell if there is one
	 * @return the underlying SWT <code>Shell</code> or <code>null</code> if there is no shell
	 */
	protected Shell getShell() {
		return shell;
	}
	
	protected void setSize(Point size) {
		shell.setSize(size);
	}
	
	/**
	 * Accessor for the doctype
	 * @param docType the doctype to set
	 */
	public void setDocType(String docType) {
		this.docType = docType;
	}
	
	/** 
	 * Constructor for the shell. Sets up the skeleton of the window
	 */
	protected BrowserShell() {
		// Display.getCurrent() is null off the UI thread, so the first getInstance call must come
		// from that thread.
		shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.RESIZE);
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Clearing the singleton when the shell is disposed makes the next getInstance
				// call build a fresh window, rather than returning one with disposed widgets.
				theInstance = null;
			}
		});
		shell.setLayout(new GridLayout(1, true));
		
		buildToolbar(shell);
		
		try {
			browser = new Browser(shell, SWT.NONE);
			browser.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));

			browser.addLocationListener(new LocationListener() {
				@Override public void changing(LocationEvent event) {
					// Only file and about:blank locations load inside the embedded browser; any
					// other location is cancelled here and opened in the system's external program
					// instead.
					event.doit = event.location.startsWith("file") || event.location.startsWith("about:blank");
					if (!event.doit) {
						Program.launch(event.location);
					}
				}
				
				@Override public void changed(LocationEvent event) {}
			});
			
		} catch (SWTError e) {
			e.printStackTrace();

			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Browser cannot be initialized.");
			messageBox.setText("Exit");
			messageBox.open();
				
		}
		setSize(new Point(900,500));
	}

	/**
	 * Display the shell with a given url
	 * @param url the url to display, a String point to a valid url
	 * @param title the titlebar text, if any, to be used
	 */
	public void display(String url, String title) {
		// The title bar always starts with "Help", with the given title appended after a dash.
		StringBuffer buff = new StringBuffer("Help");
		if (title != null) {
			buff.append(" - ").append(title);
		}
		shell.setText(buff.toString());
		setPosition();
		if (!shell.isVisible()) {
			shell.open();
		}
		
		shell.layout();
		shell.forceActive();
		browser.setUrl(url);
	}
	
	/**
	 * Display the shell with the given content
	 * @param buff the content to display
	 * @param title the title bar text if any
	 */
	public void display(StringBuffer buff, String title) {
		if (title != null) {
			shell.setText(title);
		}
		setPosition();
		browser.setFocus();
		if (!shell.isVisible()) {
			shell.open();
		}
		shell.layout();
		shell.forceActive();
		browser.setText(buff.toString());
		// JavaScript is enabled only after the text is set, and only on this path; the URL path
		// leaves it unchanged.
		browser.setJavascriptEnabled(true);
	}
	
	/**
	 * The shell is moved to the top-left corner of the monitor under the cursor. If no monitor
	 * matches, the shell stays where it is.
	 */
	private void setPosition() {
	    Monitor monitors[] = Display.getCurrent().getMonitors();
	    Point current = Display.getCurrent().getCursorLocation();
	    
	    for (Monitor monitor : monitors) {
			Rectangle rect = monitor.getBounds();
			if (rect.contains(current)) {
				shell.setLocation(rect.x, rect.y);
				break;
			}
		}
	}
	
	/**
	 * Show or hide the toolbar.
	 * @param disp
	 */
	public void displayToolbar(boolean disp) {
		toolbar.setVisible(disp);
		// Hiding the toolbar hides its composite and leaves it out of the shell's layout, so it
		// can be shown again and banners can still be added.
		toolbarComposite.setVisible(disp);
		((GridData) toolbarComposite.getLayoutData()).exclude = !disp;
		if (disp) {
			toolbarComposite.pack();
		}
	}
	
	/**
	 * Enable or disable the save and print buttons
	 * @param enabled sets the print and save enabled status
	 */
	protected void enableSaveAndPrint(boolean enabled) {
		print.setEnabled(enabled);
		save.setEnabled(enabled);
	}
	
	/**
	 * Add a toolbar button
	 * @param img
	 * @param text
	 * @param toolTip
	 * @return the <code>ToolItem</code> for the button
	 */
	public ToolItem addToolbarItem(Image img, String text, String toolTip) {
		return addToolbarItem(img, text, toolTip, SWT.END);
	}
	
	/**
	 * Add a toolbar button at the given position
	 * @param img
	 * @param text
	 * @param toolTip
	 * @param position the postion of the button in the toolbar
	 * @return the <code>ToolItem</code> for the button
	 */
	public ToolItem addToolbarItem(Image img, String text, String toolTip, int position) {
		ToolItem b;
		
		// SWT.BEGINNING inserts the item at index 0; any other value appends it at the end.
		if (position == SWT.BEGINNING) {
			b = new ToolItem(toolbar, SWT.PUSH, 0);
		} else {
			b = new ToolItem(toolbar, SWT.PUSH);
		}

		b.setImage(img);
		b.setText(text);
		b.setToolTipText(toolTip);
		
		return b;
	}
	
	public void executeJavascript(String cmd) {
		browser.execute("javascript:" + cmd);
	}
	
	/**
	 * Add the image as a "banner" in the toolbar
	 * @param image the image to use
	 * @param background the background image for the banner
	 */
	public void addBanner(Image image, Image background) {
		Composite mine = new Composite(toolbarComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		mine.setLayout(layout);

		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.top = new FormAttachment(0, 0);
		// The banner stretches from the left edge up to 5 pixels short of the toolbar, which is
		// pinned to the right.
		fd.right = new FormAttachment(toolbar, -5);
		fd.bottom = new FormAttachment(100, 0);
		toolbarComposite.layout();
		
		mine.setLayoutData(fd);
		
		CLabel cl = new CLabel(mine, SWT.NONE);
		cl.setBackground(background);
		cl.setMargins(0, 0, 0, 0);
		cl.setImage(image);
		cl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	/**
	 * Create a toolbar for the window. In basic form the toolbar has a save to file, print and exit button
	 * @param parent the composite to add the buttons to
	 */
	private void buildToolbar(Composite parent) {
		toolbarComposite = new Composite(parent, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		toolbarLayout = new FormLayout();
		toolbarLayout.marginWidth = 3;
		toolbarLayout.marginHeight = 3;
		toolbarComposite.setLayout(toolbarLayout);
		toolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.HORIZONTAL);
		// The toolbar starts hidden until displayToolbar(true) is called.
		toolbar.setVisible(false);
		
		FormData fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		toolbar.setLayoutData(fd);
		
		save = addToolbarItem(imageCache.getFromCache(localizer.getText(HELP_SAVE_IMAGE)),
				localizer.getText(HELP_SAVE),
				localizer.getText(HELP_SAVE_TIP));
		save.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {

				FileDialog dlg = new FileDialog(shell, SWT.SAVE);
				dlg.setFilterExtensions(new String[] {"*.html"});
				dlg.setFilterNames(new String[] {"HTML Documents"});
				dlg.setFilterPath(System.getProperty("user.home"));
				dlg.setOverwrite(true);
				
				String path = dlg.open();
				if (path != null) {
					OutputStream os = null;
                    try {
                    	Path p = Paths.get(path);
                    	os = Files.newOutputStream(p);
						// The saved file is the configured doctype followed by the browser's
						// current text. It is encoded with the platform default charset, and a
						// write error is shown to the user.
						os.write((docType + "\n" + browser.getText()).getBytes());
					} catch (IOException e) {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setText(localizer.getText(TOOLS_ERROR));
						messageBox.setMessage("Unable to save the page - " + e);
						messageBox.open();
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		});
		
		print = addToolbarItem(imageCache.getFromCache(localizer.getText(HELP_PRINT_IMAGE)),
				localizer.getText(HELP_PRINT),
				localizer.getText(HELP_PRINT_TIP));
		print.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				executeJavascript("window.print();");
			}
		});
		
		// The separator sits between save/print and exit. Items added later with SWT.BEGINNING go
		// before all of these.
		new ToolItem(toolbar, SWT.SEPARATOR);
		
		ToolItem exit = addToolbarItem(imageCache.getFromCache(localizer.getText(HELP_EXIT_IMAGE)),
				localizer.getText(HELP_EXIT),
				localizer.getText(HELP_EXIT_TIP));
		exit.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				parent.getShell().dispose();
				
			}
		});
	}
}

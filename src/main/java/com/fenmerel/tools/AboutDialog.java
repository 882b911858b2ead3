package com.fenmerel.tools;

import com.fenmerel.tools.spi.cache.CacheMapService;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog widget for displaying an "about" dialog. The logo is drawn centered at the top
 * of the dialog and has its near-white pixels made transparent. No cancel button is created.
 */
public class AboutDialog extends Dialog implements ToolsConstants {
	
	private static final Logger logger = LoggerFactory.getLogger(AboutDialog.class);
	
	private static final Localizer localizer = Localizer.getInstance();
	
	/**
	 * These caches are static and shared by every dialog; only the logo derived from a cached
	 * image is disposed with this dialog.
	 */
	private static final CacheMapService<Image> imageCache = CacheMapService.getCache(Image.class);
	private static final CacheMapService<Font> fontCache = CacheMapService.getCache(Font.class);
	
	/**
	 * Null until buildImage runs; after that it holds the edited copy that the new logo image was
	 * built from.
	 */
	private ImageData logoData;

	/**
	 * Stays null until createButton sees the OK id, hence the null check in the link's focus
	 * handler.
	 */
	private Button okButton;
	private Link link;
	
	private String title;
	private String fullVersion;
	private String copyright;
	private String openSourceLink;
	
	/**
	 * Read only while the dialog area is built, so it must be set before the dialog opens to take
	 * effect.
	 */
	private Listener openSourceListener;
	
	private String imageKey;
	
	/**
	 * Constructor, requires arguments for all internationalizable strings
	 * @param parentShell
	 * @param title
	 * @param fullVersion
	 * @param copyright
	 * @param imageKey
	 * @param openSourceLink
	 */
	public AboutDialog(Shell parentShell, String title, String fullVersion, String copyright, String imageKey, String openSourceLink) {
        super (parentShell);
        // Replaces the default Dialog shell style with no style bits at all.
        setShellStyle(SWT.NONE);
        
        this.title = title;
        this.fullVersion = fullVersion;
        this.copyright = copyright;
        this.imageKey = imageKey;
        this.openSourceLink = openSourceLink;
    }

    @Override
	protected Control createDialogArea(Composite parent) {
        Composite owner = (Composite)super.createDialogArea(parent);
		
		// notice the order here
        final Image transLogo = buildImage(); // This sets the logoData
        // The logo is made anew for each dialog, so it is disposed with the dialog.
        owner.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				transLogo.dispose();
			}
		});
        final Font boldFont;
		Font font = owner.getFont();
		FontData[] fd = font.getFontData();
		// Only the first FontData entry is set to height 10 before the font is fetched from the
		// cache for that data.
		fd[0].height = 10;
		boldFont = fontCache.getFromCache(fd); // Align the height with the links

		final Composite container = new Composite(owner, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 15;
		container.setLayout(layout);
		
		CLabel name = new CLabel(container, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Reserves the logo's full height, because the label draws the logo itself rather than
		// holding it as its image.
		gd.heightHint = logoData.height;
		name.setLayoutData(gd);
		name.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				Rectangle rect = container.getBounds();
				// Centers against the container's width; for example, a width of 400 and a logo
				// width of 120 give x = 140.
				int x = (rect.width - logoData.width) / 2;
				int y = 0;

				e.gc.drawImage(transLogo, x, y);	
			}
		});

		Label blank = new Label(container, SWT.NONE);
		// Spacer between the logo and the text below it
		blank.setText("  ");
		blank.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		
		Label version = new Label(container, SWT.NONE);
		version.setFont(boldFont);
		version.setText(fullVersion);
		version.setLayoutData(new GridData(GridData.CENTER, SWT.BOTTOM, false, false));
		
		Label copyrightLabel = new Label(container, SWT.NONE);
		copyrightLabel.setFont(boldFont);
		copyrightLabel.setText(copyright);
		copyrightLabel.setLayoutData(new GridData(GridData.CENTER, SWT.BOTTOM, false, false));
		
		link = new Link(container, SWT.NO_FOCUS);
		link.setFont(boldFont);
		link.setText(openSourceLink);
		link.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		if (openSourceListener != null) {
			link.addListener(SWT.MouseUp, openSourceListener);
		}
		
		// The link is created with NO_FOCUS; if it still gets focus, focus is moved to the OK
		// button.
		link.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (okButton != null) {
					okButton.forceFocus();
				}
			}
			
		});
		
		return container;
	}

    public void setOpenSourceListener(Listener listener) {
    	openSourceListener = listener;
    }

    private Image buildImage() {
    	// The cache key is the localized text for imageKey, not the key itself.
    	Image logo = imageCache.getFromCache(localizer.getText(imageKey));
		this.logoData = logo.getImageData();
		// Each channel is read through the palette, so it is in 0..255 whatever the palette's
		// layout.
		
		int[] lineData = new int[logoData.width];
		for (int y = 0; y < logoData.height; y++) {
			logoData.getPixels(0, y, logoData.width, lineData, 0);
			for (int x = 0; x < lineData.length; x++) {
				int pixelValue = lineData[x];
				RGB rgb = logoData.palette.getRGB(pixelValue);
				int r = rgb.red;
		        int g = rgb.green;
		        int b = rgb.blue;
		        
				// Blue has a lower bound than red and green, so pale yellowish pixels also count;
				// for example, (240, 235, 160) is changed but (240, 235, 140) is not.
				if (r > 230 && g > 230 && b > 150) {
					logoData.setPixel(x, y, 0xffffff);
				}
			}
		}
		
		// The pixel value that the palette gives for pure white becomes the transparent one, so
		// the pixels changed above are left undrawn.
		int whitePixel = logoData.palette.getPixel(new RGB(255, 255, 255));
		logoData.transparentPixel = whitePixel;
		
		// A new Image is made on each call, and the caller must dispose it.
		return new Image(getShell().getDisplay(), logoData);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
		newShell.forceActive();
	}
	
	@Override
    protected Point getInitialLocation(Point initialSize) {
		logger.info("Initial size: {}", initialSize);
	    Point current = getShell().getDisplay().getCursorLocation();
	    Monitor monitors[] = getShell().getDisplay().getMonitors();
	    
	    for (Monitor monitor : monitors) {
			Rectangle rect = monitor.getBounds();
			if (rect.contains(current)) {
				logger.info("Monitor bounds: {}", rect);
				// For a monitor at x 1920 that is 1920 by 1080, with an initial size of 400 by
				// 300, this gives x = 1920 + 760 = 2680 and y = 260.
				int x = rect.x + (rect.width - initialSize.x) / 2;
				int y = rect.y + (rect.height - initialSize.y) / 3;
				logger.info("Setting initial location: {}, {}", x, y);
				return new Point(x,y);
			}
		}
		
		// Reached only when the cursor lies on no monitor's bounds.
		return null;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Returning null means no Cancel button is created, so OK is the only button.
		if (id == IDialogConstants.CANCEL_ID) {
			return null;
		} else {
			Button button = super.createButton(parent, id, label, defaultButton);
			if (id == IDialogConstants.OK_ID) {
				okButton = button;
			}
			return button;
		}
	}
}

/*
 * A modal JFace dialog that either collects a license request (name, company, email, source,
 * details) or accepts a license key for the SaveAndPrintStorageStats feature. Both forms are built
 * once and stacked in a StackLayout; the extra button swaps which form is on top, and OK
 * (relabelled Submit) acts on whichever form is visible. A valid key is installed through
 * LicenseManager and the dialog closes with LICENSE_ADDED, while a complete request builds
 * SubmissionData and closes with LICENSE_REQUESTED, after which the caller reads getUserData. If
 * the feature is already licensed at construction, the key form shows the stored key read-only and
 * every button made through createButton except Cancel is disabled. The source choices come from
 * localized keys, with a default key set as a fallback.
 */
package com.fenmerel.tools.storage.examiner;

import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;
import com.fenmerel.tools.exceptions.InvalidLicenseException;
import com.fenmerel.tools.license.LicenseManager;
import com.fenmerel.tools.license.LicenseManager.FeatureCode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageLicenseDialog extends Dialog implements ToolsConstants {
	
	private static final Logger logger =
        LoggerFactory.getLogger(StorageLicenseDialog.class.getName());
		
	private static final Localizer localizer = 
		Localizer.getInstance();	
	
	/**
	 * Custom button id; buttonPressed handles it itself and never passes it to super, so pressing
	 * it swaps forms instead of closing the dialog.
	 */
	private static final int LICENSE_BUTTON_ID = 1025;
		
	/**
	 * Return code set just before close after a key is installed; callers compare it with
	 * getReturnCode.
	 */
	public static final int LICENSE_ADDED = 1026;
	
	/**
	 * Return code set just before close after a complete request; getUserData is non-null only in
	 * this case.
	 */
	public static final int LICENSE_REQUESTED = 1027;
	
	private Composite licenseContent;
	
	private Composite userInfoContent;
	
	private Composite controlsContent;
	
	private StackLayout controlsLayout;
	
	private Text desc;
	
	private Text name;
	
	private Text company;
	
	private Text email;
	
	private Combo source;
	
	private Text sourceDetails;
	
	private Label detailsLabel;
	
	private Text license;
	
	/**
	 * Assigned only by submitLicenseRequest; it stays null when the dialog is cancelled or a key
	 * is added.
	 */
	private SubmissionData userData;
	
	/**
	 * When true, the key form is shown first and the toggle button starts as "Request License".
	 */
	private boolean enterLicense;
	
	/**
	 * Read once in the constructor and not refreshed, so installing a key does not change this
	 * dialog's state.
	 */
	private boolean isLicensed;
	
	private String callerVersion;
	
	/**
	 * Kept parallel to the combo items by addSourceItems: combo index i maps to
	 * sourceOptions.get(i).
	 */
	private List<SourceOption> sourceOptions = new ArrayList<>();
	
	public StorageLicenseDialog(Shell parentShell, boolean enterLicense, String callerVersion) {		
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.TITLE | 
			SWT.BORDER | SWT.APPLICATION_MODAL);		
		this.enterLicense = enterLicense;
		this.callerVersion = callerVersion;
		// Computed here because createDialogArea and createButton both read it while the dialog is
		// built.
		isLicensed = LicenseManager.getInstance().
			isFeatureLicensed(FeatureCode.SaveAndPrintStorageStats);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 10;
		layout.marginHeight = 5;
		container.setLayout(layout);		
		addDescription(container);
		Label sep = new Label(container, 
			SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, 
			SWT.CENTER, true, false));
		addControls(container);
		return container;
	}

	private void addDescription(Composite parent) {		
		// The read-only Text takes the parent background so it looks like a wrapping label.
		Color clr = parent.getBackground();
		desc = new Text(parent, SWT.WRAP | SWT.READ_ONLY);
		desc.setText(localizer.getText(STORAGE_LICENSE_MESSAGE));
		desc.setBackground(clr);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The width hint gives the wrapping text a fixed width to wrap at, so it does not size
		// itself to one long line.
		gd.widthHint = 480;
		desc.setLayoutData(gd);		
	}

	private void addControls(Composite parent) {		
		// Create the container for the two types of content:
    	// - licensing information (the user can request a license)
    	// - text area and button to allow entering license key
		controlsContent = new Composite(parent, SWT.NONE);	
		controlsLayout = new StackLayout();
		controlsContent.setLayout(controlsLayout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		controlsContent.setLayoutData(gd);
		
		// First in the stack is the user information controls
		userInfoContent = new Composite(controlsContent, SWT.NONE);
		GridLayout grid1 = new GridLayout(2, false);
		grid1.marginWidth = 20;
		grid1.marginTop = 15;
		userInfoContent.setLayout(grid1);		
		addUserControls(userInfoContent);	
		
		// Second in the stack is the license key controls
		licenseContent = new Composite(controlsContent, SWT.NONE);
		GridLayout grid2 = new GridLayout(2, false);
		grid2.marginWidth = 20;
		grid2.marginTop = 15;
		licenseContent.setLayout(grid2);
		addLicenseControls(licenseContent);	
		
		// Choose which content is shown first
		if (enterLicense || isLicensed) {
			controlsLayout.topControl = licenseContent;
		} else {
			controlsLayout.topControl = userInfoContent;
		}
		controlsContent.layout();
		name.setFocus();
	}
	
	private void addUserControls(Composite parent) {
		// Label for name
		Label nLabel = new Label(parent, SWT.NONE);
		nLabel.setText(localizer.getText(STORAGE_LICENSE_DIALOG_NAME));
		nLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Text box and data for name
		name = new Text(parent, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Label for company
		Label cLabel = new Label(parent, SWT.NONE);
		cLabel.setText(localizer.getText(STORAGE_LICENSE_DIALOG_COMPANY));
		cLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Text box and data for company
		company = new Text(parent, SWT.BORDER);
		company.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Label for email
		Label eLabel = new Label(parent, SWT.NONE);
		eLabel.setText(localizer.getText(STORAGE_LICENSE_DIALOG_EMAIL));
		eLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Text box and data for email
		email = new Text(parent, SWT.BORDER);
		email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fourth row has the source combo with a label
		// Label for source combo
		Label sLabel = new Label(parent, SWT.NONE);
		sLabel.setText(localizer.getText(STORAGE_LICENSE_DIALOG_SOURCE));
		sLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Combo box to choose source
		source = new Combo(parent, SWT.BORDER);
		addSourceItems();
		// Preselects the last option so that the details label set below has a valid index to
		// read.
		source.select(sourceOptions.size() - 1);
		source.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Add a listener to reset the details label with source::selectedIndex
		source.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The details label follows the chosen option, and focus moves to the details
				// field it describes.
				detailsLabel.setText(sourceOptions.get(
					source.getSelectionIndex()).getDetailsLabel());
				sourceDetails.setFocus();
			}			
		});
		// Label for the details
		detailsLabel = new Label(parent, SWT.NONE);
		detailsLabel.setText(sourceOptions.get(
			source.getSelectionIndex()).getDetailsLabel());
		detailsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Text box and data for details
		sourceDetails = new Text(parent, SWT.BORDER);
		sourceDetails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private void addSourceItems() {
		try {
			// The count is a localized string; a parse failure or any exception in this loop sends
			// control to the default list.
			String sCount = localizer.getText("source.options.count");
			int count = Integer.parseInt(sCount);
			for (int i = 0; i < count; i++) {
				// Keys are 1-based: with a count of 3, options 1 to 3 are read.
				SourceOption opt = new SourceOption(i + 1);
				sourceOptions.add(opt);
				source.add(opt.getSourceOption());
			}
		} catch (Exception e) {
			// Fall back to the default list
			sourceOptions.clear();
			String sCount = localizer.getText("default.source.options.count");
			// There is no further fallback: an exception here propagates out of addSourceItems.
			int count = Integer.parseInt(sCount);
			for (int i = 0; i < count; i++) {
				SourceOption opt = new SourceOption(i + 1, "default.");
				sourceOptions.add(opt);
				source.add(opt.getSourceOption());
			}
		}
	}

	private void addLicenseControls(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(localizer.getText(STORAGE_LICENSE_DIALOG_LICENSE));
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		int style = SWT.BORDER;
		// A licensed install makes the key field read-only and fills it with the stored key.
		if (isLicensed) {
			style |= SWT.READ_ONLY;
		}
		license = new Text(parent, style);
		if (isLicensed) {
			// The property key is the feature code turned into a string by concatenation.
			license.setText(LicenseManager.getInstance().
				getProperty(
					FeatureCode.SaveAndPrintStorageStats.getCode() + ""));
		}
		license.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {		
		Button b = super.createButton(parent, id, label, defaultButton);
		// Only OK's label is replaced; its id and default status are unchanged.
		if (id == IDialogConstants.OK_ID) {
			b.setText("Submit");
		}
		// With a license in place, OK and the toggle button are disabled, leaving only Cancel
		// active.
		if (isLicensed && id != IDialogConstants.CANCEL_ID) {
			b.setEnabled(false);
		}
		return b;
	}

	@Override
	protected Control createButtonBar(Composite parent) {		
		return super.createButtonBar(parent);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {		
		// super creates OK and Cancel first, so the toggle button is added after them. Its label
		// names the form it switches to, not the one shown.
		super.createButtonsForButtonBar(parent);
		if (enterLicense) {
			createButton(parent, LICENSE_BUTTON_ID, 
				"Request License", false);
		} else {
			createButton(parent, LICENSE_BUTTON_ID, 
				"Enter License", false);
		}
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {		
		return super.getInitialLocation(initialSize);
	}

	@Override
	protected void configureShell(Shell newShell) {		
		super.configureShell(newShell);
		newShell.setText(localizer.getText(STORAGE_LICENSE_DIALOG_TITLE));
	}

	// The user clicks the button to switch between 
	// the license request and license input views
	@Override
	protected void buttonPressed(int buttonId) {		
		// The toggle swaps the top control and relabels the button with the name of the other
		// form.
		if (buttonId == LICENSE_BUTTON_ID) {
			// Holds whichever field should get focus after the switch.
			Text focus = null;
			if (controlsLayout.topControl == licenseContent) {
				controlsLayout.topControl = userInfoContent;
				focus = name;
				getButton(LICENSE_BUTTON_ID).setText("Enter License");
			} else {
				controlsLayout.topControl = licenseContent;
				focus = license;
				getButton(LICENSE_BUTTON_ID).setText("Request License");
			}
			// pack resizes the button bar for the new label, and layout is needed for the
			// StackLayout to show the new top control.
			buttonBar.pack();
			controlsContent.layout();
			focus.setFocus();
		} else if (buttonId == IDialogConstants.OK_ID) {
			// OK acts on the visible form: the request form submits a request, and the key form
			// installs a key.
			if (controlsLayout.topControl == userInfoContent) {
				submitLicenseRequest();
			} else {
				addLicenseKey();
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	private void addLicenseKey() {
		// Validate and install the license key
		LicenseManager lm = LicenseManager.getInstance();
		try {
			// The key is trimmed first. If installLicense returns false, the dialog stays open
			// without a message. If it throws, an error dialog shows the exception text and the
			// dialog also stays open.
			if (lm.installLicense(FeatureCode.SaveAndPrintStorageStats, 
				license.getText().trim())) {
				setReturnCode(LICENSE_ADDED);
				close();
			}
		} catch (InvalidLicenseException e) {
			// The entered license key is invalid, show message
			MessageDialog.openError(getShell(), 
				localizer.getText(TOOLS_ERROR), 
					e.getMessage());
		}
	}

	private void submitLicenseRequest() {
		String name = this.name.getText();
		String company = this.company.getText();
		String email = this.email.getText();
		String details = this.sourceDetails.getText();
		// Only empty strings are rejected, so whitespace passes. On failure the dialog stays open
		// for correction.
		if (name.isEmpty() || company.isEmpty() || 
			email.isEmpty() || details.isEmpty()) {
			MessageDialog.openError(getShell(), 
				localizer.getText(TOOLS_ERROR),
					"All fields are required");
			return;
		}
		// The combo selection index is used directly as the index into sourceOptions.
		SourceOption opt = sourceOptions.get(source.getSelectionIndex());
		// callerVersion comes from the constructor. The source is stored as the option's localized
		// display text, not its index.
		userData = new SubmissionData(this.name.getText(), this.company.getText(), 
			this.email.getText(), callerVersion, opt.getSourceOption(), 
				sourceDetails.getText());
		setReturnCode(LICENSE_REQUESTED);
		close();
	}
	
	/**
	 * Null unless the dialog closed with LICENSE_REQUESTED.
	 */
	public SubmissionData getUserData() {
		return userData;
	}
	
	/**
	 * One entry per combo item, with both texts resolved through the localizer when the entry is
	 * built.
	 */
	class SourceOption {
		
		private String sourceOption;
		private String detailsLabel;
		
		public SourceOption(int idx, String prefix) {
			// Example: idx 2 with prefix "default." reads "default.source.option.2" and
			// "default.source.option.2.label".
			sourceOption = localizer.getText(prefix + "source.option." + idx);
			detailsLabel = localizer.getText(prefix + "source.option." + idx + ".label");
		}
		
		public SourceOption(int idx) {
			// An empty prefix selects the primary key set, read when the count parses.
			this(idx, "");
		}
				
		public String getSourceOption() {
			return sourceOption;
		}

		public String getDetailsLabel() {
			return detailsLabel;
		}		
		
	}

}

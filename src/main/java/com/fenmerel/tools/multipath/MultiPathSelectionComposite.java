/*
 * Lets the user build a list of directories in a single-column table, with an Add button that
 * opens a directory chooser and a Remove button for the selected rows. The constructor fills the
 * table from the given list, then lays out a wrapped description, the table below it and a toolbar
 * below the table. Added directories are checked against existing rows for duplicates and nesting.
 * Add is disabled once the row count reaches the limit, and each button press notifies registered
 * listeners. getSourceList turns the rows back into paths after checking that each path exists.
 */
package com.fenmerel.tools.multipath;

import com.fenmerel.tools.Localizer;
import com.fenmerel.tools.ToolsConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class MultiPathSelectionComposite extends Composite implements ToolsConstants {

	private static final Localizer localizer = Localizer.getInstance();	
	private Table table;
	private String description;
	private Label desc;
	private ToolBar toolBar;
	
	private ToolItem add;
	private ToolItem remove;
	
	/**
	 * Maximum row count: Add is enabled only while the table holds fewer rows, so a limit of 0
	 * leaves it disabled from the start.
	 */
	private int limit;

	/**
	 * The constructor replaces this list with its argument, so getSourceList's clear-and-refill
	 * acts on the caller's own list object.
	 */
	private List<Path> sourceList = new ArrayList<Path>();
	private List<PathListChangeListener> listeners = new ArrayList<>();

	/**
	 * initialList must not be null, because addPathTable iterates it to create the starting rows.
	 */
	public MultiPathSelectionComposite(Composite parent, int style, String description, int limit, List<Path> initialList) {
		super(parent, style);
		this.description = description;
		this.limit = limit;
		this.sourceList = initialList;
		build();
	}
	
	public void addPathListChangeListener(PathListChangeListener l) {
		// A listener that is already registered (by equals) is not added again, so it is notified
		// once per event.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	public boolean removePathListChangeListener(PathListChangeListener l) {
		if (listeners.contains(l)) {
			return listeners.remove(l);
		} 
		return false;
	}

	/**
	 * Rebuilds the list from the table rows in display order. At the first row whose path does not
	 * exist, it selects that row, shows an error and returns null, which leaves the list holding
	 * only the rows before it.
	 */
	public List<Path> getSourceList() {
		sourceList.clear();
		for (TableItem item : table.getItems()) {
			Path p = Paths.get(item.getText());
			if (!Files.exists(p)) {
				table.setSelection(item);
				MessageDialog.openError(getShell(), localizer.getText(TOOLS_ERROR), 
										 String.format(localizer.getText(TOOLS_INVALID_PATH_PATTERN), p.toString()));
				return null;
			}
			sourceList.add(Paths.get(item.getText()));
		}
		return sourceList;
	}
	
	/**
	 * Counts the rows as shown, without the existence check that getSourceList makes.
	 */
	public int getPathCount() {
		return table.getItemCount();
	}
	
	
	
	private void build() {
		FormLayout layout  = new FormLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 5;
		setLayout(layout);
		desc = addDescription();
	
		// The table attaches below desc and the toolbar attaches below the table, so these calls
		// must keep this order; addToolbar also reads the table's row count.
		addPathTable();
		
		addToolbar();	

	}

	private Label addDescription() {
		desc = new Label(this, SWT.WRAP);
		desc.setText(description);
		
		FormData fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		desc.setLayoutData(fd);
		return desc;
		
	}

	private Control addPathTable() {
		table = new Table(this, SWT.MULTI | SWT.H_SCROLL | SWT.BORDER);
		// remove is created later, in addToolbar. This listener runs only on user selection after
		// construction, when remove is already set.
		table.addListener(SWT.Selection, new Listener() { public void handleEvent(Event e) {
			TableItem[] selection = table.getSelection();
			remove.setEnabled(selection.length > 0);
		}
		});
		TableColumn column = new TableColumn(table, SWT.NONE);
		
		FormData fd = new FormData();
		// Fixed table height in pixels; the width stretches between the composite's left and right
		// edges.
		fd.height = 175;
		fd.top = new FormAttachment(desc, 10);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		table.setLayoutData(fd);

		for (Path p : sourceList) {
			TableItem item = new TableItem(table, SWT.BORDER);
			item.setText(p.toString());
		}

		table.pack();
		// keep the single column as wide as the table
		table.addListener(SWT.Resize, new Listener()
		{
			public void handleEvent(Event event)
			{
				Table table = (Table) event.widget;
				int columnCount = table.getColumnCount();
				// With no column there is nothing to size.
				if (columnCount == 0)
					return;
				
				Rectangle area = table.getClientArea();
				column.setWidth(area.width);
			}
		});
		return table;
	}
		
	private void addToolbar() {
		toolBar = new ToolBar(this, SWT.BORDER | SWT.SHADOW_OUT);
		FormData fd = new FormData();
		// An offset of -1 puts the toolbar's top one pixel above the table's bottom edge, so their
		// borders overlap.
		fd.top = new FormAttachment(table, -1);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		toolBar.setLayoutData(fd);
		
		add = new ToolItem(toolBar, SWT.PUSH);
		add.setText(localizer.getText(TOOLS_ADD_PATH));
		add.addSelectionListener(new AddPathSelectionListener());
		// An initial list that already fills the limit leaves Add disabled.
		add.setEnabled(table.getItems().length < limit);
		new ToolItem(toolBar, SWT.SEPARATOR);
		remove = new ToolItem(toolBar, SWT.PUSH);
		remove.setText(localizer.getText(TOOLS_REMOVE_PATH));
		remove.addSelectionListener(new RemovePathSelectionListener());
		remove.setEnabled(false);
		new ToolItem(toolBar, SWT.SEPARATOR);
	}
	
	/**
	 * Notifies listeners in the order they were registered.
	 */
	private void fireEvent(PathListChangeEvent event) {
		for (PathListChangeListener l : listeners) {
			l.handleEvent(event);
		}
	}

	class AddPathSelectionListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			DirectoryDialog dlg = new DirectoryDialog(getShell(), SWT.MULTI);
			dlg.setFilterPath(System.getProperty("user.home"));
			dlg.setText(localizer.getText(TOOLS_SELECT_DIRECTORY_TITLE));
			dlg.setMessage(localizer.getText(TOOLS_SELECT_DIRECTORY_DESCRIPTION));
			// open returns the chosen directory, or null if the dialog is cancelled.
			String dir = dlg.open(); 
			if (dir != null) {
				Path path = Paths.get(dir);
				if (validatePath(path)) {
					TableItem item = new TableItem(table, SWT.BORDER);
					item.setText(dir);
				}
			}
			// Checked again after every dialog; for example, with a limit of 3, adding the third
			// row disables Add.
			add.setEnabled(table.getItems().length < limit);
			// Fired after every dialog, including a cancel or a rejection, so a listener cannot
			// assume that a row was added.
			PathListChangeEvent event = new PathListChangeEvent(PathListChangeEvent.Type.Added);
			fireEvent(event);
		}

		public void widgetDefaultSelected(SelectionEvent e) {}  /* NOT USED */
		
		private boolean isSame(String as, String other) {
			if (as.equals(other)) { return true; }
			return false;
		}
		
		/**
		 * True only when ofString is a strictly shorter prefix of possibleString, for example
		 * "/data" and "/data/logs". Equal strings give false, because isSame handles them.
		 */
		private boolean isChild(String ofString, String possibleString) {
			if ((ofString.length() < possibleString.length()) && possibleString.substring(0, ofString.length()).equals(ofString)) {
				return true;
			}
			return false;
		}

		/**
		 * An exact duplicate is refused at once. A new directory that lies inside an existing row,
		 * or contains one, needs the user to confirm each such row; declining any confirmation
		 * rejects the directory.
		 */
		private boolean validatePath(Path dir) {
			for (TableItem item : table.getItems()) {
				String p = item.getText();
				if (isSame(dir.toString(),p)) {
					MessageDialog.openInformation(getShell(), localizer.getText(TOOLS_WARNING), localizer.getText(TOOLS_DIRECTORY_ALREADY_SELECTED));
					return false;
				}
				if (isChild(p, dir.toString())) {
					if (!MessageDialog.openConfirm(getShell(), localizer.getText(TOOLS_WARNING), String.format(localizer.getText(TOOLS_DESCENDANT_SELECTED_PATTERN), p.toString()))) {
						return false;
					}
				} else if (isChild(dir.toString(), p)) {
					if (!MessageDialog.openConfirm(getShell(), localizer.getText(TOOLS_WARNING), String.format(localizer.getText(TOOLS_ANCESTOR_SELECTED_PATTERN), p.toString()))) {
						return false; 
					}
				}
			}
			
			return true;
		}
	}
	
	class RemovePathSelectionListener implements SelectionListener {
		public void widgetSelected(SelectionEvent e) {
			// Removes all selected rows in one call, then reads the selection again to set the
			// state of Remove.
			table.remove(table.getSelectionIndices());
			remove.setEnabled((table.getSelectionIndices().length > 0));
			// Removing rows can bring the count back below the limit and enable Add again.
			add.setEnabled(table.getItems().length < limit);
			PathListChangeEvent event = new PathListChangeEvent(PathListChangeEvent.Type.Removed);
			fireEvent(event);
		}

		public void widgetDefaultSelected(SelectionEvent e) { }  /* NOT USED */
	}

}

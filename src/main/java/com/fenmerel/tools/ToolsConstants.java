/*
 * Shared constants: string keys for messages, images, dialog fields and help actions, marker text
 * with its search pattern, and binary size units. Classes use them unqualified by implementing the
 * interface, as StrongBoxBanner does.
 */
package com.fenmerel.tools;

/**
 * Interface fields are implicitly public, static and final, so each value is a compile-time
 * constant that is copied into the classes that use it; changing one means recompiling those
 * classes.
 */
public interface ToolsConstants {
	public static final String TOOLS_ERROR = "Tools.Error";
	public static final String TOOLS_WARNING = "Tools.Warning";
	public static final String TOOLS_INFORMATION = "Tools.Information";
	public static final String REPORT_SUBMITTED = "Report.Submitted";
	public static final String TOOLS_CANCEL = "Tools.Cancel";
	public static final String SHOW_RESULTS = "Show.Results";
	public static final String TOOLS_VERSION = "Tools.Version";
	public static final String ABOUT_IMAGE = "About.Image";
	public static final String ABOUT_PRODUCT_TITLE = "About.Product.Title";

	public static final String TOOLS_INVALID_PATH_PATTERN = "Tools.Invalid.Path";
	public static final String TOOLS_ADD_PATH = "Tools.Add.Path";
	public static final String TOOLS_REMOVE_PATH = "Tools.Remove.Path";
	public static final String TOOLS_SELECT_DIRECTORY_TITLE = "Tools.Select.Directory.Title";
	public static final String TOOLS_SELECT_DIRECTORY_DESCRIPTION = "Tools.Select.Directory.Description";
	public static final String TOOLS_DIRECTORY_ALREADY_SELECTED = "Tools.Directory.Already.Selected";
	public static final String TOOLS_DESCENDANT_SELECTED_PATTERN = "Tools.Descendant.Selected.Pattern";
	public static final String TOOLS_ANCESTOR_SELECTED_PATTERN = "Tools.Ancestor.Selected.Pattern";

	public static final String TOOLS_TASK_COMPLETE_IMAGE = "Tools.Task.Complete.Image";

	public static final String STORAGE_LICENSE_DIALOG_TITLE = "StorageLicenseDialog.Title";
	public static final String STORAGE_LICENSE_MESSAGE = "StorageLicenseDialog.Message";
	public static final String STORAGE_LICENSE_DIALOG_NAME = "StorageLicenseDialog.Name";
	public static final String STORAGE_LICENSE_DIALOG_COMPANY = "StorageLicenseDialog.Company";
	public static final String STORAGE_LICENSE_DIALOG_EMAIL = "StorageLicenseDialog.Email";
	public static final String STORAGE_LICENSE_DIALOG_SOURCE = "StorageLicenseDialog.Source";
	public static final String STORAGE_LICENSE_DIALOG_LICENSE = "StorageLicenseDialog.License";

	public static final String HELP_SAVE = "Help.Save";
	public static final String HELP_SAVE_TIP = "Help.Save.Tip";
	public static final String HELP_SAVE_IMAGE = "Help.Save.Image";
	public static final String HELP_PRINT = "Help.Print";
	public static final String HELP_PRINT_TIP = "Help.Print.Tip";
	public static final String HELP_PRINT_IMAGE = "Help.Print.Image";
	public static final String HELP_LICENSE = "Help.License";
	public static final String HELP_LICENSE_TIP = "Help.License.Tip";
	public static final String HELP_LICENSE_IMAGE = "Help.License.Image";
	public static final String HELP_EXIT = "Help.Exit";
	public static final String HELP_EXIT_TIP = "Help.Exit.Tip";
	public static final String HELP_EXIT_IMAGE = "Help.Exit.Image";
	public static final String STORAGE_ASSESSMENT_TITLE = "Storage.Assessment.Title";

	public static final int OFFLINE_BIT = 0x1000;
	/**
	 * The search pattern below repeats this text, trailing space included, so the two must change
	 * together.
	 */
	public static final String TOC_MARKER = "DATA SOURCES: ";
	/**
	 * Group 1 captures the digits after the marker, e.g. "x DATA SOURCES: 12 y" yields "12".
	 * Without the DOTALL flag '.' stops at line terminators and '\z' needs the true end of input,
	 * so only input with no line break can match.
	 */
	public static final String TOC_MARKER_SEARCH_PATTERN = "^.*DATA SOURCES: ([\\d]+).*\\z";

	/**
	 * Filled in by String.format with an int, e.g. 3 gives "START OF DETAILS 3"; the end pattern
	 * takes its argument the same way.
	 */
	public static final String DETAILS_START_MARKER_PATTERN = "START OF DETAILS %d";
	public static final String DETAILS_END_MARKER_PATTERN = "END OF DETAILS %d";

	/**
	 * Each unit is 1024 times the previous one, starting from a long BYTE, so every product uses
	 * long arithmetic. GIBIBYTE is 1,073,741,824 and PEBIBYTE is 2^50 = 1,125,899,906,842,624, far
	 * past the int range.
	 */
	public static final long BYTE = 1L;
	public static final long KIBIBYTE = 1024 * BYTE;
	public static final long MEBIBYTE = 1024 * KIBIBYTE;
	public static final long GIBIBYTE = 1024 * MEBIBYTE;
	public static final long TEBIBYTE = 1024 * GIBIBYTE;
	public static final long PEBIBYTE = 1024 * TEBIBYTE;

	public static final String REMAINING = "Remaining";
}

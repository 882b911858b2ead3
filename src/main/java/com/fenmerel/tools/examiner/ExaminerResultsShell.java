/*
 * Builds an HTML storage statistics page from per-source examiner results and shows it in a
 * browser shell, with optional license gating of the detail sections. buildAndDisplay stores the
 * results and source paths, then assembles the page in order: metadata, style, script, banner,
 * table of contents and one report per source. display shows the full page but keeps, in content,
 * a copy with every details section cut out between marker comments. When a feature code is given
 * and not licensed, save/print and the details checkboxes are disabled and a license dialog opens.
 * Adding a license re-enables them in place; requesting one uploads the user data and the stripped
 * report in a progress dialog.
 */
package com.fenmerel.tools.examiner;

import com.fenmerel.html.A;
import com.fenmerel.html.Attribute;
import com.fenmerel.html.Br;
import com.fenmerel.html.Checkbox;
import com.fenmerel.html.Comment;
import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.Document;
import com.fenmerel.html.H1;
import com.fenmerel.html.H2;
import com.fenmerel.html.H3;
import com.fenmerel.html.H5;
import com.fenmerel.html.Img;
import com.fenmerel.html.Label;
import com.fenmerel.html.Li;
import com.fenmerel.html.Meta;
import com.fenmerel.html.Tag;
import com.fenmerel.html.Ul;
import com.fenmerel.tools.BrowserShell;
import com.fenmerel.tools.JavaTools;
import com.fenmerel.tools.ToolsConstants;
import com.fenmerel.tools.license.LicenseManager;
import com.fenmerel.tools.license.LicenseManager.FeatureCode;
import com.fenmerel.tools.spi.examiner.ExaminerList;
import com.fenmerel.tools.spi.examiner.FileExaminer;
import com.fenmerel.tools.spi.filetransfer.FileTransporter;
import com.fenmerel.tools.storage.examiner.StorageLicenseDialog;
import com.fenmerel.tools.storage.examiner.SubmissionData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;

public class ExaminerResultsShell extends BrowserShell implements ToolsConstants {
  /**
   * Page as shown, minus every details section; set by display and read by MyProgressListener to
   * build the submitted report.
   */
  private StringBuffer content;
  private String generatedBy;
  private long elapsedTime;
  /**
   * Keys are indexes into sourceList; set to null when the shell is disposed.
   */
  private Map<Integer, ExaminerList> results;
  List<Path> sourceList;
  private Listener licenseListener;
  private ToolItem license;
  /**
   * Null turns gating off: no license toolbar item, save/print enabled and checkboxes never
   * disabled.
   */
  private FeatureCode licenseCode;
  private String callerVersion;
  
  /**
   * Ungated shell, with "0.0" as the version handed to the license dialog.
   */
  public ExaminerResultsShell(Point size, Image image) {
    this(size, image, null, "0.0");
  }
  
  public ExaminerResultsShell(Point size, Image image, FeatureCode feature, String callerVersion) {
    this.licenseCode = feature;
    this.callerVersion = callerVersion;
    setSize(size);
    displayToolbar(true);
    // The toolbar item opens the license dialog in enter-license mode, unlike the automatic
    // request-mode dialog from display.
    if (feature != null) {
      license = addToolbarItem(imageCache.getFromCache(localizer.getText(HELP_LICENSE_IMAGE)),
          localizer.getText(HELP_LICENSE), localizer.getText(HELP_LICENSE_TIP), SWT.BEGINNING);
      license.addListener(SWT.Selection, getLicenseListener());
    }
    
    enableSaveAndPrint(feature==null || LicenseManager.getInstance().isFeatureLicensed(licenseCode));
    
    getShell().setImage(image);
    getShell().addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent event) {
        results = null;
      }});
  }
  
  @Override
  public void display(StringBuffer content, String title) {
    super.display(content, title);
    this.content = removeDetails(content);
    if (licenseCode!=null && !LicenseManager.getInstance().isFeatureLicensed(licenseCode))
      displayLicenseDialog(false);
  }
  
  /**
   * Created once and reused, so every registration shares the same listener.
   */
  private Listener getLicenseListener() {
    if (licenseListener==null)
      licenseListener = new LicenseListener();
    return licenseListener;
  }
  
  /**
   * enterLicense is true from the toolbar button and false when opened automatically by display;
   * other dialog results do nothing.
   */
  private void displayLicenseDialog(boolean enterLicense) {
    StorageLicenseDialog dlg = new StorageLicenseDialog(getShell(), enterLicense, callerVersion);
    int rval = dlg.open();
    // LICENSE_ADDED re-checks the license and unlocks the Details checkboxes in the page already
    // shown. LICENSE_REQUESTED submits the summary report with the user's data.
    if (rval == StorageLicenseDialog.LICENSE_ADDED) {
      enableSaveAndPrint(licenseCode==null || LicenseManager.getInstance().isFeatureLicensed(licenseCode));
      executeJavascript(enableDetailsJavaScript());
    } else if (rval == StorageLicenseDialog.LICENSE_REQUESTED) {
      submitRequest(dlg.getUserData());
    }
  }
  
  /**
   * Removes the disabled attribute from every element with class details_check, the class
   * buildReports gives each Show checkbox.
   */
  private String enableDetailsJavaScript() {
    StringBuilder sb = new StringBuilder();
    sb.append("(function() {\n");
    sb.append("  var elems = document.getElementsByClassName('details_check');\n");
    sb.append("  var len = elems.length;\n");
    sb.append("  for(var i=len-1; i>=0; i--) {\n");
    sb.append("    elems[i].removeAttribute('disabled');\n");
    sb.append("  }\n");
    sb.append(" })();\n");
    return sb.toString();
  }
  
  /**
   * Builds four meta tags, one per line, for the responder's name, company, email and tool
   * version; MyProgressListener inserts them into the submitted copy of the page.
   */
  private String userMetaData(SubmissionData userData) {
    StringBuilder sb = new StringBuilder();
    Meta meta = new Meta();
    meta.addAttributes(new Attribute("name", "responder_name"), new Attribute("content", userData.getName()));
    sb.append(meta.toString()).append("\n");
    meta = new Meta();
    meta.addAttributes(new Attribute("name", "responder_company"), new Attribute("content", userData.getCompany()));
    sb.append(meta.toString()).append("\n");
    meta = new Meta();
    meta.addAttributes(new Attribute("name", "responder_email"), new Attribute("content", userData.getEmail()));
    sb.append(meta.toString()).append("\n");
    meta = new Meta();
    meta.addAttributes(new Attribute("name", "tool_version"), new Attribute("content", userData.getVersion()));
    sb.append(meta.toString()).append("\n");
    return sb.toString();
  }
  
  private void submitRequest(SubmissionData userData) {
    try {
      // Runs the upload forked and cancelable; the runnable catches its own failures and reports
      // them on the UI thread itself.
      new ProgressMonitorDialog(getShell()).run(true, true, new MyProgressListener(userData));
    } catch (InvocationTargetException e) {
      MessageDialog.openError(getShell(), "Error", e.getMessage());
    } catch (InterruptedException e) {
      MessageDialog.openInformation(getShell(), "Cancelled", e.getMessage());
    }
  }
  
  /**
   * The pattern must match the whole text, across lines because of DOTALL, and group 1 is the
   * section count written by buildTableOfContents. With count 2 it copies text up to start marker
   * 0, skips past end marker 0, copies up to start marker 1, skips past end marker 1, then copies
   * the rest. The markers for 0 to count-1 must all be present and in order. Without a match the
   * input comes back unchanged.
   */
  private StringBuffer removeDetails(StringBuffer content) {
    Pattern p = Pattern.compile(TOC_MARKER_SEARCH_PATTERN, Pattern.DOTALL|Pattern.MULTILINE);
    Matcher m = p.matcher(content.toString());
    if (m.matches()) {
      String count = m.group(1);
      StringBuffer sb = new StringBuffer();
      int lastPos = 0;
      for (int i=0; i<Integer.parseInt(count); i++) {
        String marker = String.format(DETAILS_START_MARKER_PATTERN,  i);
        int newPos = content.indexOf(marker);
        sb.append(content.subSequence(lastPos, newPos));
        marker = String.format(DETAILS_END_MARKER_PATTERN, i);
        lastPos = content.indexOf(marker)+marker.length();
      }
      sb.append(content.substring(lastPos, content.length()));
      return sb;
    }
    return content;
  }
  
  /**
   * Fields are stored before building because the table of contents and reports read them; the
   * returned shell is the one showing the page.
   */
  public Shell buildAndDisplay(Map<Integer, ExaminerList> results, List<Path> sourceList, String generatedBy, long elapsedTime) {
    this.results = results;
    this.sourceList = sourceList;
    this.generatedBy = generatedBy;
    this.elapsedTime = elapsedTime;
    
    // Start building the html content
    Document doc = createDocument();
    loadStyle(doc);
    loadJavascript(doc);
    buildBanner(doc);

    Tag body = doc.getBody();
    buildTableOfContents(body);
    buildReports(body);
    
    display(new StringBuffer(doc.toString()), "Storage Statistics");
    return getShell();
  }
  
  private Document createDocument() {
    Document doc = new Document("Storage Statistics");
    doc.addMetaData(new Attribute("http-equiv", "Content-Type"), new Attribute("content", "text/html; charset=UTF-8"));
    doc.addMetaData(new Attribute("name", "Author"), new Attribute("content", "Acme Development"));
    doc.addMetaData(new Attribute("name", "Copyright"), new Attribute("content", "Copyright(c) 2014-2015, Acme Systems, Inc. All rights reserved."));
    return doc;
  }
  
  /**
   * Reads css/stats.css through the system class loader; an IOException is printed and the page is
   * built without that style, and the stream is closed either way.
   */
  private void loadStyle(Document doc) {
    InputStream ins = null;
    try 
    {
      ins = ClassLoader.getSystemResourceAsStream("css/stats.css");
      doc.setStyle(JavaTools.getStringFromInputStream(ins));    
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (ins!=null)
        try { ins.close(); } catch (IOException e) { }
    }
  }
  
  /**
   * Same loading pattern as loadStyle, for javascript/stats.js.
   */
  private void loadJavascript(Document doc) {
    InputStream ins = null;
    try 
    {
      ins = ClassLoader.getSystemResourceAsStream("javascript/stats.js");
      doc.addJavascript(JavaTools.getStringFromInputStream(ins));    
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (ins!=null)
        try { ins.close(); } catch (IOException e) { }
    }
  }
  
  /**
   * If the logo path resolves, the banner holds the image and a title block with id left; on
   * IOException it holds only the title and subtitle, without that id. Either way a right block
   * with generation date and elapsed time follows, and a clearing br ends the floats.
   */
  private void buildBanner(Document doc) {
    Tag body = doc.getBody();
    Tag banner;
    try {
      Path imagePath = JavaTools.findPath("css/images/logo-48.png");
      banner = body.addChild(new Div("banner"));
      Tag img = banner.addChild(new Img());
      img.addAttribute("src", imagePath.toUri().toString());
      img.addAttribute("alt", "Logo");
      Tag left = banner.addChild(new Div(
          new H1(new Content("Storage Statistics")), 
          new H5(new Content("Generated by "+generatedBy))));
      left.addAttribute("id", "left");
    } catch (IOException e1) {
      banner = body.addChild(new Div("banner", 
          new H1(new Content("Storage Statistics")), 
          new H5(new Content("generated by "+generatedBy))));
    }
    Tag right = banner.addChild(new Div(
        new H5(new Content("Generated: "+JavaTools.formattedDate())),
        new H5(new Content("Elapsed time: "+JavaTools.formatTimeDuration(elapsedTime)))));
    right.addAttribute("id", "right");
    Tag br = banner.addChild(new Br());
    br.addAttribute("style", "clear:both;display:block");
  }

  private void buildTableOfContents(Tag body) {
    // Emits the marker comment that carries the number of sources for removeDetails.
    body.addChild(new Comment(TOC_MARKER+results.size())); // don't delete, read by removeDetails
    Tag tocDiv = body.addChild(new Div("toc"));
    // Anchor named toc is the target of every report's [Contents] link.
    Tag contentsA = tocDiv.addChild(new A(new Content("&nbsp;")));
    contentsA.addAttribute("name", "toc");
    tocDiv.addChild(new H2(new Content("Selected Data Sources")));
    Tag ul = tocDiv.addChild(new Ul());
    // Order follows the map's key iteration; each key must be a valid index into sourceList.
    for (Integer idx : results.keySet()) {
      String source = convertSourceName(idx, sourceList.get(idx).toString());
      A a = new A(new Content(sourceList.get(idx).toString()));
      // Links to the anchor name buildReports derives from the same source, so both must use
      // convertSourceName.
      a.addAttribute("href", "#"+source);
      a.addAttribute("style", "word-wrap:break-word;");
      ul.addChild(new Li(a));
    }
  }
  
  /**
   * Per source: a bookmark heading whose anchor matches the TOC link, the sorted summary reports,
   * then the details block bounded by start and end marker comments. Only the checkbox and details
   * lie between the markers, so removeDetails leaves headings and summaries intact.
   */
  private void buildReports(Tag body) {
    for (Integer idx : results.keySet()) {
      Tag report = body.addChild(new Div("report"));
      Tag bookmark = report.addChild(new Div("bookmark"));
      String source = convertSourceName(idx, sourceList.get(idx).toString());
      A mark = new A(new Content(sourceList.get(idx).toString()));
      mark.addAttribute("name", source);
      mark.addAttribute("style", "word-wrap:break-word;");
      A back = new A("anchor", new Content("[Contents]"));
      back.addAttribute("href", "#toc");
      bookmark.addChildren(new H2(mark, back));
      
      Tag content = report.addChild(new Div("content"));
      List<FileExaminer> list = results.get(idx);
      // Sorts in place, so the list held in results is reordered too.
      Collections.sort(list);
        
      Tag summary = content.addChild(new Div("summary"));
      summary.addChild(new H3("title", new Content("Summary")));
      Tag innerSummary = summary.addChild(new Div("inner"));
      for (FileExaminer examiner : list) {
        if (examiner.getType() == FileExaminer.StatType.Summary)
          innerSummary.addChild(examiner.report());
      }
      innerSummary.addChild(new Br()).addAttribute("style", "clear:both");
      
      content.addChild(new Comment(String.format(DETAILS_START_MARKER_PATTERN, idx))); // don't delete
      Tag check = content.addChild(new Div("details_option"));
      Tag title = new H3("details_title", new Content("Details"));
      // The id check<idx> ties together the label, the onclick script and the details div
      // details<idx>.
      Tag input = new Checkbox();
      input.addAttributes(new Attribute("class", "details_check"), new Attribute("id", "check"+idx),
          new Attribute("onclick", onclickJavascript(idx)), new Attribute("name", "check"+idx));
      // Disabled while unlicensed; enableDetailsJavaScript lifts this in the live page after a
      // license is added.
      if (licenseCode!=null && !LicenseManager.getInstance().isFeatureLicensed(licenseCode))
        input.addAttribute(new Attribute("disabled", "disabled"));
      Tag label = new Label(new Content("Show"));
      label.addAttribute("for", "check"+idx);
      check.addChildren(title, input, label);
      Tag br = check.addChild(new Br());
      br.addAttribute("style", "clear:both");
      
      Tag detail = content.addChild(new Div("detail"));
      // Hidden until its checkbox is ticked.
      detail.addAttributes(new Attribute("style", "display:none"), new Attribute("id", "details"+idx));
      for (FileExaminer examiner : list) {
        if (examiner.getType() == FileExaminer.StatType.Detail)
          detail.addChild(examiner.report());
      }
      content.addChild(new Comment(String.format(DETAILS_END_MARKER_PATTERN, idx))); // don't delete
      report.addChild(new Br()).addAttribute("style", "clear:both");
    }
  }

  /**
   * Turns a path into an anchor name by replacing slash, backslash, dot and colon with x; for
   * example C:\data\a.txt becomes Cxxdataxaxtxt.
   */
  private String convertSourceName(int idx, String source) {
    return source.replace("/", "x").replace("\\", "x").replace(".", "x").replace(":", "x");
  }

  /**
   * Toggles details<idx> between block and none according to the state of check<idx>.
   */
  private String onclickJavascript(int idx) {
    StringBuilder sb = new StringBuilder("var chk = document.getElementById('check").append(idx).append("');\n");
    sb.append("var el = document.getElementById('details").append(idx).append("');\n");
    sb.append("if (chk.checked) {\n");
    sb.append("  el.style.display = 'block';\n");
    sb.append("} else {\n");
    sb.append("  el.style.display = 'none';\n");
    sb.append("}\n");
    return sb.toString();
  }
  
  /**
   * Tries each pattern on a sample containing newlines, then on the same text with newlines
   * replaced by spaces, printing group 1 on a match. MULTILINE alone does not let dot cross a
   * newline, so matches on the raw text fails for the second pattern, while the space version
   * prints "2 - 1".
   */
  public static void main(String[] args) {
    try {
      StringBuffer b = new StringBuffer("This is \n a test DATA SOURCES: 1 - \n with newlines");
      String[] patterns = new String[] {TOC_MARKER_SEARCH_PATTERN, "^.*DATA SOURCES: ([\\d]+).*$"};
      for (String s : patterns) {
        System.out.println(s);
        Pattern p = Pattern.compile(s, Pattern.MULTILINE);
        Matcher m = p.matcher(b.toString());
        boolean matched = m.matches();
        if (matched) {
          String count = m.group(1);
          System.out.println("1 - "+count);
        }
        m = p.matcher(b.toString().replaceAll("\n", " "));
        matched = m.matches();
        if (matched) {
          String count = m.group(1);
          System.out.println("2 - "+count);
        }
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Toolbar handler: always opens the dialog in enter-license mode.
   */
  class LicenseListener implements Listener {
    @Override
    public void handleEvent(Event event) {
      displayLicenseDialog(true);
    }
  }
  
  /**
   * Runs off the UI thread because submitRequest forks it, so every dialog it shows goes through
   * asyncExec.
   */
  class MyProgressListener implements IRunnableWithProgress {
    private SubmissionData userData;
    
    public MyProgressListener(SubmissionData userData) {
      this.userData = userData;
    }
    
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      Path dataFile = null;
      Path summaryFile = null;
      try {
        // One hundred work units in total; the monitor is handed on to the transfer.
        monitor.beginTask("Sending summary report...", 100);
        String endTitle = "</title>";
        String meta = userMetaData(userData);
        // Puts the responder meta tags right after </title> in a copy, so the stored content
        // stays as it was and a second submission carries only its own tags. If </title> is
        // missing, pos is -1 and replace throws.
        int pos = content.indexOf(endTitle);
        // The replace happens on a copy, so later submissions start again from the unchanged
        // content.
        StringBuffer report = new StringBuffer(content).replace(pos, pos+endTitle.length(), endTitle+meta);
        // licenseCode is non-null here: the dialog that leads to submission only opens when a
        // feature code was given.
        userData.setFeatureString(LicenseManager.getInstance().featureString(licenseCode));
        userData.setFeatureText(licenseCode.getText());
        // Each upload writes two temp files, sent under fixed remote names.
        dataFile = JavaTools.writeToTemp("user_data", userData.toString());
        summaryFile = JavaTools.writeToTemp("summary", report.toString());

        FileTransporter sftp = FileTransporter.create("sftp");
        sftp.transfer(userData, new Path[] {dataFile, summaryFile},
            new String[] {"user_data.yml", "summary_report.html"},
            monitor);
        monitor.done();
        getShell().getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            MessageDialog.openInformation(getShell(), localizer.getText(TOOLS_INFORMATION), localizer.getText(REPORT_SUBMITTED));
          }});
      }
      catch (Exception e) {
        e.printStackTrace();
        // Captured for the UI-thread runnable below.
        String s = e.getMessage();
        getShell().getDisplay().asyncExec(new Runnable() {
          @Override
          public void run() {
            MessageDialog.openError(getShell(), localizer.getText(TOOLS_ERROR), s);
          }});
      }
      finally {
        // The temp files are deleted whether the transfer succeeded or failed.
        if (dataFile != null) dataFile.toFile().delete();
        if (summaryFile != null) summaryFile.toFile().delete();
      }
    }
  }
}

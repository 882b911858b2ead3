/*
 * Sorts examined files into five age buckets by a file timestamp and keeps a file count and total
 * byte size for each bucket, then renders the tallies as HTML. Subclasses supply the timestamp and
 * title and pass each file's time and size to process, which picks a bucket through mapIndex and
 * updates that bucket's counter while holding the lock on counts. report sums the buckets to get
 * the totals, then builds two percentage tables with colour bars and a detail table. merge adds
 * another examiner's buckets into this one, index by index.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Attribute;
import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.H3;
import com.fenmerel.html.H4;
import com.fenmerel.html.Table;
import com.fenmerel.html.Tag;
import com.fenmerel.html.Td;
import com.fenmerel.html.Th;
import com.fenmerel.html.Tr;
import com.fenmerel.tools.JavaTools;

import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class FileTimeAttributeExaminer extends SummaryTypeExaminer {
    private static final long serialVersionUID = -166602563536470727L;

    /**
     * These constants are bucket indexes, not month counts; they must stay
     * 0..MAX_INTERVALS-1 in age order because they index both imageColors and counts.
     */
    private static final int ONE = 0;
    private static final int SIX = 1;
    private static final int TWELVE = 2;
    private static final int TWENTY_FOUR = 3;
    private static final int GREATER = 4;

    private static final int MAX_INTERVALS = 5;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.S");
    /**
     * Holds one bar colour per bucket, indexed by the bucket constants. The header cells, legend
     * cells and percentage bars all read colour i for bucket i, so this array must stay in the
     * same order as counts.
     */
    private static final String[] imageColors = new String[MAX_INTERVALS];
    private static final Calendar ONE_MONTH;
    private static final Calendar SIX_MONTHS;
    private static final Calendar TWELVE_MONTHS;
    private static final Calendar TWENTY_FOUR_MONTHS;

    static {
        // The cutoffs are computed once, from the clock at the moment the class is initialised.
        // Every instance of every subclass therefore compares against the same fixed instants, not
        // against the time of each call. Twelve and twenty-four months are taken as one and two
        // calendar years.
        ONE_MONTH = Calendar.getInstance();
        ONE_MONTH.add(Calendar.MONTH, -1);

        SIX_MONTHS = Calendar.getInstance();
        SIX_MONTHS.add(Calendar.MONTH, -6);

        TWELVE_MONTHS = Calendar.getInstance();
        TWELVE_MONTHS.add(Calendar.YEAR, -1);
        
        TWENTY_FOUR_MONTHS = Calendar.getInstance();
        TWENTY_FOUR_MONTHS.add(Calendar.YEAR, -2);
        
        imageColors[ONE] = "rgb(100, 255, 9)"; // Really Bright Yellow-Green

        imageColors[SIX] = "rgb(228, 255, 27)"; // Really Bright Yellow

        imageColors[TWELVE] = "rgb(248, 131, 30)"; // Bright Orange
        
        imageColors[TWENTY_FOUR] = "rgb(246, 0, 29)"; // Really Bright Red-Orange

        imageColors[GREATER] = "rgb(182, 0, 18)"; // Reddish
    }

    /**
     * Holds one counter per bucket, in bucket-index order. This class adds to the list only in the
     * constructor. The list object is also the lock used by process and merge.
     */
    private final List<ExaminerAttributeCounter<String>> counts;

    public FileTimeAttributeExaminer() {
        // Filling the list in index order makes counts.get(i) the counter for bucket i, keyed by
        // that bucket's label from intervalTag.
        counts = new ArrayList<ExaminerAttributeCounter<String>>(MAX_INTERVALS);
        for (int i = 0; i < MAX_INTERVALS; i++) {
            counts.add(new ExaminerAttributeCounter<String>(intervalTag(i)));
        }
    }

    /**
     * Adds one file and its byte size to the bucket its timestamp falls in. The lock on counts
     * stops concurrent examine calls on this instance from interleaving with each other or with
     * merge.
     */
    protected void process(final FileTime time, final long size) {
        synchronized (counts) {
            int idx = mapIndex(time);
            ExaminerAttributeCounter<String> counter = counts.get(idx);

            // Increment the counter
            counter.addCount();

            // Save the running total file size for the number and percentage values.
            counter.addSize(size);
        }
    }

    /**
     * Checks the cutoffs from newest to oldest and returns the first bucket the date is not older
     * than; because the test is >=, a time exactly on a cutoff goes to the newer bucket. Example:
     * a file three months old fails the one-month test, passes the six-month test, and lands in
     * SIX, labelled 1-6m. A timestamp in the future lands in ONE, and anything older than two
     * years falls through to GREATER.
     */
    private int mapIndex(final FileTime time) {
        final Date date = new Date(time.toMillis());
        if (date.compareTo(ONE_MONTH.getTime()) >= 0) return ONE;
        if (date.compareTo(SIX_MONTHS.getTime()) >= 0) return SIX;
        if (date.compareTo(TWELVE_MONTHS.getTime()) >= 0) return TWELVE;
        if (date.compareTo(TWENTY_FOUR_MONTHS.getTime()) >= 0) return TWENTY_FOUR;

        return GREATER;
    }

    /**
     * Gives the label for a bucket index; any index other than the first four gets the >2y label.
     */
    private String intervalTag(final int idx) {
        if (idx == ONE) return "0-1m";
        if (idx == SIX) return "1-6m";
        if (idx == TWELVE) return "6-12m";
        if (idx == TWENTY_FOUR) return "1-2y";
        return ">2y";
    }

    /**
     * @see com.fenmerel.tools.spi.examiner.SummaryTypeExaminer#report()
     */
    @Override
    public Tag report() {
        // Track the totals for the number of files and their size.
        long total = 0;
        long size = 0;
        // The totals are recomputed from the buckets on every call and passed down, so all the
        // tables divide by the same totals.
        for (ExaminerAttributeCounter<String> counter : counts) {
            total += counter.getCount();
            size += counter.getSize();
        }

        Div mainDiv = new Div("time_values", new H3(new Content(title())));
        // The id joins the lowercased title, with spaces turned into underscores, and the examiner
        // index. For example, the title Last Modified at index 2 gives last_modified2, which keeps
        // ids distinct when several time examiners appear on one page.
        mainDiv.addAttributes(new Attribute("id", title().toLowerCase().replace(" ", "_") + getIndex()));

        mainDiv.addChild(fileCountTable(total));
        mainDiv.addChild(fileSizeTable(size));

        Tag inner = mainDiv.addChild(new Div("inner", new H4(new Content("Details"))));
        Tag table = inner.addChild(new Table("time_based"));

        Tag tr = table.addChild(new Tr());
        // Build the header columns
        for (int i = 0; i < MAX_INTERVALS; i++) {
            // Each header cell is labelled and coloured to match its bucket's legend entry in the
            // percentage tables.
            Tag th = tr.addChild(new Th("right color", new Content(intervalTag(i))));
            th.addAttribute("style", "background-color:" + imageColors[i]);
        }

        // Each data row follows a bold label row that spans all five bucket columns.
        table.addChild(collectNumberOfFilesHeaderRow());
        table.addChild(collectNumberOfFilesRow());

        table.addChild(collectPctOfFilesHeaderRow());
        table.addChild(collectPctOfFilesRow(total));

        table.addChild(collectSizeHeaderRow());
        table.addChild(collectSizeRow());

        table.addChild(collectPctOfSizeHeaderRow());
        table.addChild(collectPctOfSizeRow(size));
        return mainDiv;
    }

    /**
     * Turns each bucket's file count into a percentage of total and shows the percentages as a
     * coloured bar and as a legend table. When there are no files, total is 0 and every share is
     * set to 0 instead of dividing, because a float 0/0 would give NaN. Example: 3 of 12 files in
     * one bucket gives 25.0.
     */
    private Tag fileCountTable(final long total) {
        Div mainDiv = new Div("inner", new H4(new Content("Percentage by File Counts")));

        float[] percents = new float[MAX_INTERVALS];
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Long c = counts.get(i).getCount();

            if (total == 0) {
                percents[i] = 0f;
            } else {
                percents[i] = (float) (((float) c / (float) total) * 100.0);
            }
        }

        // Add the image
        mainDiv.addChild(percentageBar(percents, imageColors));

        // Add the table
        Tag table = mainDiv.addChild(new Table());
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Tag tr = table.addChild(new Tr());
            Tag td = tr.addChild(new Td("code", new Content("&nbsp;")));
            td.addAttribute("style", "background-color:" + imageColors[i]);
            td = tr.addChild(new Td("right", new Content(intervalTag(i))));
            td = tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(percents[i], 2))));
        }

        return mainDiv;
    }

    /**
     * Uses the same layout as fileCountTable, but the shares are of summed byte size rather than
     * file count. A zero total size, as when every file is empty, gives all zeros.
     */
    private Tag fileSizeTable(final long size) {
        Div mainDiv = new Div("inner", new H4(new Content("Percentage by File Sizes")));

        float[] percents = new float[MAX_INTERVALS];
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Long s = counts.get(i).getSize();

            if (size == 0) {
                percents[i] = 0f;
            } else {
                percents[i] = (float) (((float) s / (float) size) * 100.0);
            }
        }

        // Add the image
        mainDiv.addChildren(percentageBar(percents, imageColors));

        // Add the table
        Tag table = mainDiv.addChild(new Table());
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Tag tr = table.addChild(new Tr());
            Tag td = tr.addChild(new Td("code"));
            td.addAttribute("style", "background-color:" + imageColors[i]);
            td = tr.addChild(new Td("right", new Content(intervalTag(i))));
            td = tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(percents[i], 2))));
        }

        return mainDiv;
    }

    private Tr collectNumberOfFilesHeaderRow() {
        Td td = new Td(new Content("Number of Files"));
        // The span of 5 equals MAX_INTERVALS, so the label covers every bucket column.
        td.addAttribute("colspan", "5");
        td.addAttribute("style", "font-weight: bold; font-size: 13px");
        return new Tr(td);
    }

    private Tr collectNumberOfFilesRow() {
        Tr tr = new Tr();
        for (int i = 0; i < MAX_INTERVALS; i++) {
            tr.addChild(new Td("right", new Content(JavaTools.formattedNumber(counts.get(i).getCount()))));
        }
        return tr;
    }

    private Tr collectPctOfFilesHeaderRow() {
        Td td = new Td(new Content("Percentage of Files"));
        td.addAttribute("colspan", "5");
        td.addAttribute("style", "font-weight: bold; font-size: 13px");
        return new Tr(td);
    }

    private Tr collectPctOfFilesRow(final long total) {
        Tr tr = new Tr();
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Long c = counts.get(i).getCount();
            float pct;
            if (total == 0) {
                pct = 0f;
            } else {
                pct = (float) (((float) c / (float) total) * 100.0);
            }
            tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(pct, 2))));
        }
        return tr;
    }

    private Tr collectSizeHeaderRow() {
        Td td = new Td(new Content("Size"));
        td.addAttribute("colspan", "5");
        td.addAttribute("style", "font-weight: bold; font-size: 13px");
        return new Tr(td);
    }

    private Tr collectSizeRow() {
        Tr tr = new Tr();
        for (int i = 0; i < MAX_INTERVALS; i++) {
            // Shows each bucket's byte total in human-readable units, in the same column order as
            // the header.
            tr.addChild(new Td("right", new Content(JavaTools.humanReadableBytes(counts.get(i).getSize()))));
        }
        return tr;
    }

    private Tr collectPctOfSizeHeaderRow() {
        Td td = new Td(new Content("Percentage by Size"));
        td.addAttribute("colspan", "5");
        td.addAttribute("style", "font-weight: bold; font-size: 13px");
        return new Tr(td);
    }

    private Tr collectPctOfSizeRow(final long size) {
        Tr tr = new Tr();
        for (int i = 0; i < MAX_INTERVALS; i++) {
            Long s = counts.get(i).getSize();
            float pct;
            if (size == 0) {
                pct = 0f;
            } else {
                pct = (float) (((float) s / (float) size) * 100.0);
            }
            tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(pct, 2))));
        }
        return tr;
    }

    /**
     * @see com.fenmerel.tools.spi.examiner.FileExaminer#merge(com.fenmerel.tools.spi.examiner.FileExaminer)
     */
    @Override
    public boolean merge(final FileExaminer examiner) {
        // Succeeds only for a time examiner with the same index. The buckets are then added
        // pairwise, which relies on both lists holding MAX_INTERVALS counters in the same order.
        // Any other examiner gets false and nothing changes. Subclasses narrow this further to
        // their own type.
        synchronized (counts) {
            if ((getIndex() == examiner.getIndex()) && (examiner instanceof FileTimeAttributeExaminer)) {
                FileTimeAttributeExaminer other = (FileTimeAttributeExaminer) examiner;
                List<ExaminerAttributeCounter<String>> otherCounts = other.getCounts();
                for (int i = 0; i < MAX_INTERVALS; i++) {
                    counts.get(i).merge(otherCounts.get(i));
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the live list rather than a copy, so merge reads the other examiner's counters
     * directly.
     */
    protected List<ExaminerAttributeCounter<String>> getCounts() {
        return counts;
    }
}

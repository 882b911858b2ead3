/*
 * Tallies examined files by filename extension, keeping a count and a total byte size for each
 * extension plus running totals over all files, and renders them as two HTML tables. examine
 * updates the extension's counter and the totals while holding the lock on counts. report builds a
 * by-count table and a by-size table, each sorted largest first. Types with an identical value
 * share one row, and types whose share is at most LOWER_THRESHOLD percent are folded into one
 * remaining row. merge adds another file-type examiner's counters and totals into this one, and
 * main is a standalone timing harness that does not touch examiner state.
 */
package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Content;
import com.fenmerel.html.Div;
import com.fenmerel.html.H4;
import com.fenmerel.html.Table;
import com.fenmerel.html.Tag;
import com.fenmerel.html.Td;
import com.fenmerel.html.Th;
import com.fenmerel.html.Tr;
import com.fenmerel.tools.JavaTools;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

public class FileTypeExaminer extends DetailTypeExaminer {

    private static final long serialVersionUID = -6025884362755687546L;

    /**
     * This is the key for files with no extension. encodeKey swaps it for the pre-escaped form
     * below so that its angle brackets display literally in HTML.
     */
    private static final String NO_EXTENSION = "<no extension>";
    private static final String NO_EXTENSION_ENCODED = "&lt;no extension&gt;";
    /**
     * This value is compared against percentages on a 0-100 scale, so it means 0.05 percent, not 5
     * percent. With 10,000 files, an extension held by 5 files scores exactly 0.05 and is folded
     * into the remaining row.
     */
    private static final float LOWER_THRESHOLD = 0.05f;

    private Map<String, ExaminerAttributeCounter<String>> counts;
    /**
     * These running totals across all extensions are the denominators for every percentage. merge
     * adds the other examiner's totals instead of recomputing them.
     */
    private long totalSize;
    private long totalCount;

    public FileTypeExaminer() {
        counts = new HashMap<String, ExaminerAttributeCounter<String>>();
        totalSize = 0l;
        totalCount = 0l;
    }

    @Override
    public String title() {
        return "File types";
    }

    @Override
    public void examine(final Path file, final BasicFileAttributes attrs) {
        synchronized (counts) {
            // An empty extension, as for a name with no dot, is replaced by the marker key.
            // Extensions are used as given, so jpg and JPG are counted separately.
            String ext = FilenameUtils.getExtension(file.toString());
            if (ext.length() == 0) {
                ext = NO_EXTENSION;
            }

            // The first file seen with an extension creates that extension's counter at zero count
            // and size before it is incremented.
            ExaminerAttributeCounter<String> counter = counts.get(ext);
            if (counter == null) {
                counter = new ExaminerAttributeCounter<String>(ext, 0l, 0l);
                counts.put(ext, counter);
            }

            counter.addCount();
            counter.addSize(attrs.size());
            totalCount++;
            totalSize += attrs.size();
        }
    }

    @Override
    public long size() {
        // Returns the number of distinct extension keys, not the number of files.
        return counts.keySet().size();
    }

    private String encodeKey(final String key) {
        return encodeKey(key, false);
    }

    /**
     * Produces the display text for an extension key. The marker becomes its escaped form, noDot
     * returns the key as is, and any other key gets a leading dot plus HTML escaping; for example
     * html becomes .html and a<b becomes .a&lt;b.
     */
    private String encodeKey(final String key, final boolean noDot) {
        if (key.equals(NO_EXTENSION))
            return NO_EXTENSION_ENCODED;
        if (noDot)
            return key;
        return new StringBuffer(".").append(escapeHtml(key)).toString();
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged.
     */
    private static String escapeHtml(final String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public Tag report() {
        Tag holder = new Div("holder");
        holder.addChild(fileTypesByCount());
        holder.addChild(fileTypesBySize());
        return holder;
    }

    /**
     * Copies the counters into a list so they can be sorted by count, highest first, without
     * touching the map.
     */
    private Tag fileTypesByCount() {
        Collection<ExaminerAttributeCounter<String>> set = counts.values();
        List<ExaminerAttributeCounter<String>> list = new ArrayList<ExaminerAttributeCounter<String>>(set);
        Collections.sort(list, new Comparator<ExaminerAttributeCounter<String>>() {
            @Override
            public int compare(ExaminerAttributeCounter<String> o1, ExaminerAttributeCounter<String> o2) {
                return (int) (-1l * (o1.getCount() - o2.getCount()));
            }
        });

        Div div = new Div("type_values");
        Tag inner = div.addChild(new Div("inner", new H4(new Content("Percentage by File Counts"))));
        Tag table = inner.addChild(new Table());
        Tag tr = table.addChild(new Tr());
        tr.addChild(new Th("right", new Content("Count")));
        tr.addChild(new Th("right", new Content("Percentage of Files")));
        tr.addChild(new Th("left", new Content("File types")));

        // content holds the file-types cell of the most recent row, so later entries with the same
        // count can be appended to it. lastCount starts at -1 so the first entry opens a new row
        // instead of appending to the still-null content.
        Content content = null;
        long lastCount = -1;
        long lowestCount = 0;
        try {
            Iterator<ExaminerAttributeCounter<String>> iter = list.iterator();
            while (iter.hasNext()) {
                ExaminerAttributeCounter<String> counter = iter.next();
                String key = counter.getKey();
                long count = counter.getCount();

                // An entry that ties the last displayed row is appended to it as a comma-separated
                // list, whatever its percentage, because lastCount is set only when a row is
                // actually added.
                if (count == lastCount) {
                    content.append(", ").append(encodeKey(key));
                } else {
                    float pct;
                    if (totalCount == 0) {
                        pct = 0f;
                    } else {
                        pct = (float) (((float) count / (float) totalCount) * 100.0);
                    }
                    
                    // The list is sorted by descending count, so once one entry falls at or below
                    // the threshold, every later entry that does not tie the last shown row does
                    // too. Those entries only add to lowestCount.
                    if (pct <= LOWER_THRESHOLD) {
                        lowestCount += count;
                    } else {
                        tr = table.addChild(new Tr());
                        Tag td = tr.addChild(new Td("right", new Content(JavaTools.formattedNumber(count))));
                        td = tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(pct, 2))));
                        td = tr.addChild(new Td());
                        content = (Content)(td.addChild(new Content(encodeKey(key))));
                        lastCount = count;
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop and is logged. The rows built so far, plus the remaining
            // row, are still returned.
            logger.error("Exception getting file types by count: {}", e.getMessage());
        }
        // The remaining row appears only when some types were folded. It shows their combined
        // count next to the threshold rather than an actual percentage.
        if (lowestCount > 0) {
            tr = table.addChild(new Tr());
            Tag td = tr.addChild(new Td("right", new Content(JavaTools.formattedNumber(lowestCount))));
            td = tr.addChild(new Td("right", new Content(String.format("<= %s", JavaTools.humanReadablePercentage(LOWER_THRESHOLD, 2)))));
            td = tr.addChild(new Td());
            content = (Content)(td.addChild(new Content(localizer.getText(REMAINING))));
        }
        return div;
    }

    /**
     * Mirrors fileTypesByCount but uses byte sizes, ordered descending by Long.compareTo. Each row
     * shows both the raw byte count and a human-readable size under a two-column Size header.
     */
    private Tag fileTypesBySize() {
        Collection<ExaminerAttributeCounter<String>> set = counts.values();
        List<ExaminerAttributeCounter<String>> list = new ArrayList<ExaminerAttributeCounter<String>>(set);
        Collections.sort(list, new Comparator<ExaminerAttributeCounter<String>>() {
            @Override
            public int compare(ExaminerAttributeCounter<String> o1, ExaminerAttributeCounter<String> o2) {
                return -1 * o1.getSize().compareTo(o2.getSize());
            }
        });

        long lastSize = -1;
        Div div = new Div("inner", new H4(new Content("Percentage by File Size")));
        Tag table = div.addChild(new Table());
        Tag tr = table.addChild(new Tr());
        Tag th = tr.addChild(new Th(new Content("Size")));
        th.addAttribute("colspan", "2");
        th = tr.addChild(new Th("right", new Content("Percentage of Total Size")));
        th = tr.addChild(new Th("left", new Content("File Types")));

        Content content = null;
        long lowestSize = 0; 
        try {
            Iterator<ExaminerAttributeCounter<String>> iter = list.iterator();
            while (iter.hasNext()) {
                ExaminerAttributeCounter<String> counter = iter.next();
                String key = counter.getKey();
                long size = counter.getSize();

                if (size == lastSize) {
                    content.append(", ").append(encodeKey(key));
                } else {
                    float pct;
                    if (totalSize == 0) {
                        pct = 0f;
                    } else {
                        pct = (float) (((float) size / (float) totalSize) * 100.0);
                    }
                    if (pct <= LOWER_THRESHOLD) {
                        lowestSize += size;
                    } else {
                        // Remember the last size so types with an identical total size share a row.
                        lastSize = size;
                        tr = table.addChild(new Tr());
                        Tag td = tr.addChild(new Td("right", new Content(JavaTools.formattedNumber(size))));
                        td = tr.addChild(new Td("right", new Content(JavaTools.humanReadableBytes(size))));
                        td = tr.addChild(new Td("right", new Content(JavaTools.humanReadablePercentage(pct, 2))));
                        content = new Content(encodeKey(key));
                        td = tr.addChild(new Td(content));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception getting file types by size: {}", e.getMessage());
        }
        if (lowestSize > 0) {
            tr = table.addChild(new Tr());
            Tag td = tr.addChild(new Td("right", new Content(JavaTools.formattedNumber(lowestSize))));
            td = tr.addChild(new Td("right", new Content(JavaTools.humanReadableBytes(lowestSize))));
            td = tr.addChild(new Td("right", new Content(String.format("<= %s", JavaTools.humanReadablePercentage(LOWER_THRESHOLD, 2)))));
            // The localized remaining label goes through encodeKey with noDot set. It is therefore
            // shown without a leading dot and without escaping, unless it equals the no-extension
            // marker.
            content = new Content(encodeKey(localizer.getText(REMAINING), true));
            td = tr.addChild(new Td(content));
        }
        return div;
    }

    @Override
    public boolean merge(final FileExaminer examiner) {
        // Accepts only a file-type examiner with the same index. For extensions already present
        // here, the other examiner's counter is merged into this one. Extensions new to this
        // examiner are collected first and then put into counts as the other examiner's own
        // counter objects, so afterwards both maps refer to the same counter for those keys.
        if ((getIndex() == examiner.getIndex()) && (examiner instanceof FileTypeExaminer)) {
            synchronized (counts) {
                FileTypeExaminer other = (FileTypeExaminer) examiner;
                List<ExaminerAttributeCounter<String>> newEntries = new ArrayList<ExaminerAttributeCounter<String>>();

                Map<String, ExaminerAttributeCounter<String>> otherCounts = other.getCounts();
                for (ExaminerAttributeCounter<String> otherCount : otherCounts.values()) {
                    ExaminerAttributeCounter<String> myCount = counts.get(otherCount.getKey());
                    if (myCount == null) {
                        newEntries.add(otherCount);
                    } else {
                        myCount.merge(otherCount);
                    }
                }

                // Add the new types that are not already counted.
                for (ExaminerAttributeCounter<String> attr : newEntries) {
                    counts.put(attr.getKey(), attr);
                }
                
                // The totals are added from the other examiner's fields rather than recomputed
                // from the merged counters.
                totalSize += other.totalSize;
                totalCount += other.totalCount;
                
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live map, which merge reads from the other examiner.
     */
    protected Map<String, ExaminerAttributeCounter<String>> getCounts() {
        return counts;
    }

    /**
     * Times one million random lookups in a HashMap, and then one million in an ArrayList, over
     * 10,000 strings decoded from random bytes, printing each elapsed time. It uses no examiner
     * state.
     */
    public static void main(String[] args) {
        final int maxValues = 10_000;
        final int iterations = 1_000_000;

        String[] values = new String[maxValues];
        List<String> list = new ArrayList<String>();
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (int i = 0; i < maxValues; i++) {
            byte[] array = new byte[7];
            new Random().nextBytes(array);
            values[i] = new String(array, Charset.forName("UTF-8"));
            list.add(values[i]);
            map.put(values[i], i);
        }

        Random rand = new Random();
        long start = System.currentTimeMillis();
        for (int i = 0; i < iterations; i++) {
            int j = rand.nextInt(maxValues);
            map.containsKey(values[j]);
        }

        System.out.println("Elapsed: " + JavaTools.humanReadableTime(System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        for (int i = 0; i < iterations; i++) {
            int j = rand.nextInt(maxValues);
            list.contains(values[j]);
        }

        System.out.println("Elapsed: " + JavaTools.humanReadableTime(System.currentTimeMillis() - start));
    }
}

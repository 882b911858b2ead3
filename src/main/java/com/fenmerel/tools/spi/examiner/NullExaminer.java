package com.fenmerel.tools.spi.examiner;

import com.fenmerel.html.Tag;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Placeholder examiner that records nothing and returns null for both title and report.
 */
public class NullExaminer extends SummaryTypeExaminer {

    private static final long serialVersionUID = -2162472723280137778L;

    @Override
    public String title() {
        return null;
    }

    @Override
    public void examine(final Path file, final BasicFileAttributes attrs) {
        // Do nothing.
    }

    @Override
    public Tag report() {
        return null;
    }

    @Override
    public boolean merge(final FileExaminer examiner) {
        // Always returns false, so nothing is ever merged into this examiner.
        return false;
    }

    @Override
    public int getOrder() {
        // Returns -1, so this marker sorts before the examiners that keep the inherited getOrder().
        return -1;
    }

}

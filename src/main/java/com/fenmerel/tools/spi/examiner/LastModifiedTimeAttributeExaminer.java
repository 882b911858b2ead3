/*
 * Buckets each examined file by its last-modified time and size through the inherited age buckets,
 * reported under the title Last Modified.
 */
package com.fenmerel.tools.spi.examiner;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class LastModifiedTimeAttributeExaminer extends FileTimeAttributeExaminer {

    @Override
    public String title() {
        return "Last Modified";
    }

    @Override
    public void examine(final Path file, final BasicFileAttributes attrs) {
        // Process the attributes
        process(attrs.lastModifiedTime(), attrs.size());
    }
    
    /**
     * Only another last-modified examiner is merged, so modification and access tallies that share
     * an index never mix.
     */
    @Override
    public boolean merge(final FileExaminer examiner) {
        if (examiner instanceof LastModifiedTimeAttributeExaminer) {
            return super.merge(examiner);
        }
        else {
            return false;
        }
    }
}

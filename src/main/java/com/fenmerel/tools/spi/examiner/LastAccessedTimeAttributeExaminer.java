/*
 * Buckets each examined file by its last-access time and size through the inherited age buckets,
 * reported under the title Last Accessed.
 */
package com.fenmerel.tools.spi.examiner;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class LastAccessedTimeAttributeExaminer extends FileTimeAttributeExaminer {

    @Override
    public String title() {
        return "Last Accessed";
    }

    @Override
    public void examine(final Path file, final BasicFileAttributes attrs) {
        // Process the attributes
        process(attrs.lastAccessTime(), attrs.size());
    }
    
    /**
     * Only another last-accessed examiner is merged, so access and modification tallies that share
     * an index never mix.
     */
    @Override
    public boolean merge(final FileExaminer examiner) {
        if (examiner instanceof LastAccessedTimeAttributeExaminer) {
            return super.merge(examiner);
        }
        else {
            return false;
        }
    }
}

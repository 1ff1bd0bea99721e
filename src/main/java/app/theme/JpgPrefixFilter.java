/*
 * Accepts names that start with the given prefix and end in ".jpg", case-sensitively; the
 * directory argument is ignored.
 */
package app.theme;

import java.io.File;
import java.io.FilenameFilter;

public final class JpgPrefixFilter implements FilenameFilter {

    public final String prefix;

    public JpgPrefixFilter(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(final File file, final String fileName) {
        return (
            fileName.startsWith(prefix)
            && fileName.endsWith(".jpg")
        );
    }
}

package updater;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that are directories, so only version folders are applied.
 */
public class DirectoryFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String name) {
        // Resolved against the listed folder, not the working directory.
        return new File(dir, name).isDirectory();
    }
}

package de.elbevia.picapport;

import java.io.File;
import java.util.TreeSet;

/**
 * The directories that hold photos a user may see.
 */
public class PicApportDirectoryFilter extends TreeSet<String> {

    private static final long serialVersionUID = 1L;

    /**
     * Adds the directory of the photo file.
     */
    public void addDirFromFotoFileName(String fotoFileName) {
        String dir = new File(fotoFileName).getParent();
        if (dir != null) {
            add(dir);
        }
    }
}

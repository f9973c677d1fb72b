/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * file deletion helpers.
 */
package net.essc.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Deletes a directory with everything inside it; failures are logged.
     */
    public static void deleteDir( File dir ) {
        File[] files = dir.listFiles();
        if ( files != null ) {
            for ( File f : files ) {
                if ( f.isDirectory() ) {
                    deleteDir( f );
                }
                else if ( !f.delete() ) {
                    GenLog.dumpWarningMessage( "FileUtil.deleteDir: cannot delete " + f );
                }
            }
        }
        if ( dir.exists() && !dir.delete() ) {
            GenLog.dumpWarningMessage( "FileUtil.deleteDir: cannot delete " + dir );
        }
    }

    /**
     * Deletes a file; a missing file is no error.
     */
    public static void deleteFile( File file ) throws IOException {
        if ( file.exists() && !file.delete() ) {
            throw new IOException( "Cannot delete " + file.getAbsolutePath() );
        }
    }
}

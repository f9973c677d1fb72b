package de.elbevia.picapport.plugins;

import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Plugin helpers: file extensions, other-format plugin descriptors, unzipping and hiding files.
 */
public class PluginManager {

    private static final PluginManager instance = new PluginManager();

    public static PluginManager getInstance( ) {
        return instance;
    }

    /**
     * @return the extension with its dot, e.g. ".raw", or null when the name has none
     */
    public static String getFileExtension( File file ) {
        String name = file.getName();
        int idx = name.lastIndexOf( '.' );
        return idx > 0 ? name.substring( idx ) : null;
    }

    /**
     * No other-format plugin is loaded in this version, so there is no descriptor for any file.
     */
    public OtherFormatsDescriptor getPlugInDescriptor( File file ) {
        return null;
    }

    /**
     * Unzips zip into destDir, keeping the folders of the zip.
     *
     * @param overwrite false keeps files that already exist
     */
    public static void unzip( File zip, File destDir, boolean overwrite ) throws IOException {
        try ( ZipInputStream in = new ZipInputStream( Files.newInputStream( zip.toPath() ) ) ) {
            ZipEntry entry;
            while ( ( entry = in.getNextEntry() ) != null ) {
                File out = new File( destDir, entry.getName() );
                if ( entry.isDirectory() ) {
                    out.mkdirs();
                }
                else if ( overwrite || !out.exists() ) {
                    out.getParentFile().mkdirs();
                    try ( OutputStream os = new FileOutputStream( out ) ) {
                        in.transferTo( os );
                    }
                }
            }
        }
    }

    /**
     * Sets the hidden attribute on Windows; elsewhere nothing changes (the name stays as it is).
     */
    public static void hideFile( File file ) throws IOException {
        if ( System.getProperty( "os.name" ).startsWith( "Windows" ) ) {
            Files.getFileAttributeView( file.toPath(), DosFileAttributeView.class ).setHidden( true );
        }
    }
}

package de.elbevia.picapport.groovy;

import java.io.File;
import java.util.Map;

/**
 * Describes one file handed to processPhotoFile. The original file need not be a JPG, while
 * getFileWithJpgImage always supplies one, so image steps read that file. getSequenceNumber counts
 * files within one run.
 */
public interface IPluginFileToProcess {

    //--------------------------------------------------------
    /**
     * Returns the original file.
     *
     * @return The original file.
     */
    File getOriginalFile();
    
    //--------------------------------------------------------
    /**
     * Returns the image file (always a JPG) which can be used for further
     * processing steps.
     *
     * @return The image file.
     */
    File getFileWithJpgImage();
    
    //--------------------------------------------------------
    /**
     * Returns true, if the file was created by a plugin.
     *
     * @return true, if the file was created by a plugin
     */
    boolean isCreatedByPlugin();
    
    //--------------------------------------------------------
    /**
     * Returns a map of file metadata values.
     *
     * @return map of metadata of this file.
     */
    Map<String,String> getMetadataMap();

    //--------------------------------------------------------
    /**
     * Returns the sequence number of this processing photofile of this index or search operation run.
     *
     * @return the sequence number of this processing photofile of this index or search operation run.
     */
    int getSequenceNumber();

    //--------------------------------------------------------
}

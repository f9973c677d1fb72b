package de.elbevia.picapport.groovy;

import com.drew.metadata.Metadata;

import de.elbevia.picapport.IPhotoMetaData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Per-file view given to PhotoFileProcessor addons.
 */
public interface IAddonFileToProcess {
    String getUserId();
    File getOriginalFile();
    File getFileWithJpgImage();
    boolean isCreatedByPlugin();

    /**
     * May be null when the image metadata cannot be read.
     */
    Metadata getMetadata();
    /**
     * Index of this file within the current run.
     */
    int getSequenceNumber();
	String getXmpMetaAsXMLString() throws Exception;

    /**
     * The result reflects the database record, not the file's XMP.
     */
    IPhotoMetaData getPhotoMetadata() throws Exception;

    /** Return the first metadata value of the tag <em>tagName</em> in the given directory. */
    Object getFirstMetadataValue( String directory, String tagName );

    /** Write the processed image as jpg in the provided {@link OutputStream}.
     * This method provides a scaled image (jpg) without metadata.
     */
    void writeScaledJpgWithoutMetadata( OutputStream destinationStream, int maxWidth, int maxHeight, float quality) throws IOException, Exception;
    /**
     * Locks stay held until the implementation releases them. This interface has no unlock method.
     */
    void lockExtraFile( File pathName ) throws Exception;

    /** Add json in the key <em>key</em><br>
     * of the image XMP metadata. */
    void addAddonMetadata( IAddonContext context, String key, JSONObject json ) throws Exception;

    /** Add a string metadata */
    void addAddonMetadata( IAddonContext context, String key, String value ) throws Exception;

    /** Remove the metadata element  <em>key</em> */
    void removeAddonMetadata( IAddonContext context, String key ) throws Exception;

    /** Return <b>true</b>, if the image has the specified metadata */
    boolean hasAddonMetadata( String key ) throws Exception;

    /** Return the specified metadata as a string or <b>null</b> if the metadata does not exist. */
    String getAddonMetadataAsString( String key ) throws Exception;

    /** Return the specified metadata as a json object or <b>null</b> if the metadata does not exist. */
    JSONObject getAddonMetadataAsJSON( String key ) throws Exception;
}

/*
 * Wraps one photo being processed by an addon, taking file access from a PhotoInFileSystem and
 * database work from a DbWrapper. EXIF, IPTC and XMP metadata are read from the JPEG image on
 * first use and cached in metadata, directoryMap and photo. The three methods that add or remove
 * addon metadata rewrite the XMP segment of the JPEG, update the database record, then reset all
 * three caches so the next read sees the new data. Addon metadata lives under XMP property names
 * prefixed "picapport:". Files locked with lockExtraFile stay locked until unlockAllExtraFiles is
 * called.
 */
package de.elbevia.picapport.groovy;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.IPhotoMetaData;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**This adapter is used for addon developers.<br>
 * The API is subset of {@link PhotoInFileSystem}
 * and additional methods needed by addon developers.
 *
 */
public class FileToProcess implements IAddonFileToProcess {

    private final DbWrapper              dbWrapper;
    private final PhotoInFileSystem      photoInFileSystem;
    /**
     * Returned unchanged by getSequenceNumber.
     */
    private final int                    vidIndex;
    /**
     * Database key of the photo document that getPhotoMetadata loads.
     */
    private final int                    pid;
    /**
     * Null until the first successful getMetadata call, and again after any metadata write.
     */
    private Metadata                     metadata      = null;

    private final String userId;



    public FileToProcess( String userId, DbWrapper dbWrapper, PhotoInFileSystem pifs, int pid, int vidIndex ) {
        this.userId = userId;
        this.dbWrapper = dbWrapper;
        this.photoInFileSystem = pifs;
        this.pid = pid;
        this.vidIndex = vidIndex;
    }

    @Override
	public String getUserId() {
		return userId;
	}

    @Override
    public File getOriginalFile(){
        return photoInFileSystem.getOriginalFile();
    }

    @Override
    public File getFileWithJpgImage(){
        return photoInFileSystem.getFileWithJpgImage();
    }

    @Override
    public boolean isCreatedByPlugin(){
        return photoInFileSystem.isCreatedByPlugin();
    }

    @Override
    public Metadata getMetadata() {
        // If reading fails, metadata stays null, so this call returns null and the next call tries
        // the read again.
        if ( null == metadata ) {
            try {
                metadata = JpegMetadataReader.readMetadata(getFileWithJpgImage());
            } catch (Exception e) {
                // With trace level 4 the full exception is dumped; otherwise only an error entry
                // tagged with the method name is logged.
                if ( GenLog.isTracelevel( 4 )) {
                    GenLog.dumpException( e );
                }else {
                    GenLog.dumpExceptionError("FileToProcess.getMetadata", e );
                }
            }
        }
        return metadata;
    }

    @Override
    public int getSequenceNumber() {
        return vidIndex;
    }

    @Override
    public String getXmpMetaAsXMLString() throws Exception {
        // The try-with-resources closes the CcJpegFile even when serialization throws; any
        // exception reaches the caller.
        try( CcJpegFile ccJpegFile = new CcJpegFile( getFileWithJpgImage() )){
            // Segments must be read before getCcXmpMeta has XMP data to return.
            ccJpegFile.readSegments();
            // Serializes the XMP tree with one-space indentation; the bytes are then decoded as
            // UTF-8.
            byte[] result = com.adobe.internal.xmp.XMPMetaFactory.serializeToBuffer(ccJpegFile.getCcXmpMeta().getXmpMeta(), new com.adobe.internal.xmp.options.SerializeOptions().setIndent(" "));
            return new String(result,"UTF-8");
        }
    }

    @Override
    public IPhotoMetaData getPhotoMetadata() throws Exception {
        // Loaded from the database once per instance. The add/remove metadata methods below clear
        // this cache.
        if ( null == photo ) {
            // Two database calls: the document is fetched by pid, then turned into a Photo.
            photo = dbWrapper.getPhoto( dbWrapper.getPhotoDocument( pid ));
        }
        return photo;
    }

    private Map<String, Directory> directoryMap = null;
    /** Create a map with all Directories. */
    private final Map<String, Directory> getDirectoryMap() {
        if ( null == directoryMap ) {
            // If getMetadata returned null this line throws before directoryMap is assigned, so
            // getFirstMetadataValue logs it, returns null, and a later call rebuilds the map.
            Iterable<Directory> metaDirectories = getMetadata().getDirectories();
            directoryMap = new HashMap<>();

            for ( Directory d : metaDirectories) {
                // Names are lowercased and trimmed so lookups ignore case and surrounding blanks;
                // if two directories normalize to the same name, the later one replaces the
                // earlier.
                directoryMap.put(d.getName().toLowerCase().trim(), d);
            }
        }
        return directoryMap;
    }

    /**
     * Search the first tag with name <code>tagName</code> in the Directory <code>directory</code> and return its value.
     * Note that the tag name is case sensitive, the directory name is not.
     * @param directory - The name of the Directory. May be <code>"EXIF"</code>, <code>"IPTC"</code>, <code>"XMP"</code>, ...
     * @param tagName - the name of the wanted tag.
     * @return tag value
     */
    @Override
    public Object getFirstMetadataValue( String directory, String tagName ) {
        Object result = null;
        try {
            // For example, a directory argument of " Xmp " is looked up as "xmp".
            Directory d = getDirectoryMap().get(directory.toLowerCase().trim());
            if ( null != d ) {
                if ( d instanceof XmpDirectory ) {
                    // XMP values come from the property map by their full name, e.g.
                    // "picapport:foo". Other directories return the tag's value description.
                    result = ((XmpDirectory)d).getXmpProperties().get(tagName);
                }
                else {
                    Collection<Tag> tagList = d.getTags();
                    if ( null != tagList ) {
                        for( Tag t : tagList) {
                            if ( tagName.equals(t.getTagName() )) {
                                // Because of the break, the first tag with that exact name wins
                                // even if later tags share it.
                                result = t.getDescription();
                                break;
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            GenLog.dumpException( e );
        }
        return result;
    }

    @Override
    public void writeScaledJpgWithoutMetadata( OutputStream destinationStream, int maxWidth, int maxHeight, float quality) throws IOException, Exception {
        // Scales the JPG image file, not the original file.
        CcJpegUtils.getInstance().writeScaledImage(destinationStream, photoInFileSystem.getFileWithJpgImage(), maxWidth, maxHeight, quality);
    }

    /** Extra files locked via lockExtraFile. */
    private List<PhotoInFileSystem> extraLocks = null;

    @Override
    public void lockExtraFile( File file ) throws Exception {
        // If lockPhotoFile throws below, this object is never added to extraLocks, so
        // unlockAllExtraFiles will not touch it.
        PhotoInFileSystem pifs = PhotoInFileSystem.createForFilelock( file );
        if (null == extraLocks ) {
            extraLocks = new ArrayList<>();
        }
        if ( GenLog.isTracelevel( 4 )) {
            GenLog.dumpDebugMessage("FileToProcess.lockExtraFile:" + pifs.getPathNameForDB() );
        }
        pifs.lockPhotoFile();
        extraLocks.add(pifs);
    }

    /** Unlock all extra files in reverse order of locking. */
    public void unlockAllExtraFiles() {
        if ( null != extraLocks ) {
            PhotoInFileSystem pifs = null;
            // Releases in reverse order: locks taken on A, B, C are released C, B, A. A failure on
            // one file is logged and the loop continues with the rest.
            for ( int i = (extraLocks.size()-1); i>=0; i--) {
                try {
                    pifs = extraLocks.get(i);
                    if ( GenLog.isTracelevel( 4 )) {
                        GenLog.dumpDebugMessage("FileToProcess.unlockAllExtraFiles:" + pifs.getPathNameForDB() );
                    }
                    pifs.unlockPhotoFile();
                }catch(Exception e) {
                    if ( GenLog.isTracelevel( 4 )) {
                        GenLog.dumpException( e );
                    }else {
                        GenLog.dumpExceptionError("FileToProcess.unlockAllExtraFiles", e );
                    }
                }
            }
        }
    }

    /**
     * Cached database view of the photo; null until getPhotoMetadata runs and after any metadata
     * write.
     */
    private Photo  photo             = null;

/*
 * de.elbevia.picapport.groovy.IAddonFileToProcess implementation
 */
	  @Override
	  public void addAddonMetadata( IAddonContext context, String key, JSONObject json ) throws Exception {
		  // Order matters: read segments, change the XMP, write the file, update the database from
		  // the file, then clear the caches. If any step throws, the later steps are skipped and
		  // the old cached values remain.
		  try( CcJpegFile ccJpegFile = new CcJpegFile( getFileWithJpgImage() )){
			  ccJpegFile.readSegments();
	  		  CcXMPMetaData xmpMetadata = ccJpegFile.getCcXmpMeta();
	  		  xmpMetadata.setPicApportData(key, json);
	  		  ccJpegFile.setCcXmpMeta(xmpMetadata);
	  		  ccJpegFile.writeSegments();
	  		  // Runs after writeSegments so the database record is built from the rewritten file.
	  		  dbWrapper.updatePhoto(photoInFileSystem);
	  		  // Clears every cache so metadata, the directory map and the Photo are reloaded with
	  		  // the new values.
	  		  metadata = null; directoryMap = null; photo = null; // cached values are read again
	  	  }
	  }

	  @Override
	  public void addAddonMetadata( IAddonContext context, String key, String value ) throws Exception {
	  	  // Same sequence as the JSON variant, but stores a plain string under the key.
	  	  try( CcJpegFile ccJpegFile = new CcJpegFile( getFileWithJpgImage() )){
	  		  ccJpegFile.readSegments();
	  		  CcXMPMetaData xmpMetadata = ccJpegFile.getCcXmpMeta();
	  		  xmpMetadata.setPicApportData(key, value);
	  		  ccJpegFile.setCcXmpMeta(xmpMetadata);
	  		  ccJpegFile.writeSegments();
	  		  dbWrapper.updatePhoto(photoInFileSystem);
	  		  metadata = null; directoryMap = null; photo = null; // cached values are read again
	  	  }
	  }

	  @Override
	  public void removeAddonMetadata( IAddonContext context, String key ) throws Exception {
	  	  // Same read, modify, write, update and clear sequence, removing the key instead of
	  	  // setting it.
	  	  try( CcJpegFile ccJpegFile = new CcJpegFile( getFileWithJpgImage() )){
	  		  ccJpegFile.readSegments();
	  		  CcXMPMetaData xmpMetadata = ccJpegFile.getCcXmpMeta();
	  		  xmpMetadata.removePicApportData(key);
	  		  ccJpegFile.setCcXmpMeta(xmpMetadata);
	  		  ccJpegFile.writeSegments();
	  		  dbWrapper.updatePhoto(photoInFileSystem);
	  		  metadata = null; directoryMap = null; photo = null; // cached values are read again
	  	  }
	  }

	  @Override
	  public boolean hasAddonMetadata( String key ) throws Exception {
		  // Answers from the database-backed Photo, whereas getAddonMetadataAsString reads the XMP
		  // in the file; both views are refreshed after a write.
		  return getPhotoMetadata().hasAddonMetadata(key);
	  }

	  @Override
	  public String getAddonMetadataAsString( String key ) throws Exception {
		  // Key "foo" is looked up as the XMP property "picapport:foo".
		  Object metadata = getFirstMetadataValue("XMP", "picapport:" + key );
		  return ( null != metadata ) ? metadata.toString() : null;
	  }

	  @Override
	  public JSONObject getAddonMetadataAsJSON( String key ) throws Exception {
		  String metadata = getAddonMetadataAsString( key );
		  // The JSONObject constructor throws if the stored string is not valid JSON, and that
		  // exception reaches the caller.
		  return ( null != metadata ) ? new JSONObject( metadata ) : null;
	  }
}

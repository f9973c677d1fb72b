/*
 * Holds one scanned folder's summary and writes it as a single Directory record. The constructor
 * gathers everything: path and modification time come from the file system. Only when a photo
 * count is given does it also take the date range and title from the statistic and build a
 * thumbnail from the given photo. save then copies these fields into a new document under the
 * names defined in Field.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.DirectoryStatistic;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.util.Date;

import net.essc.util.GenLog;

public class Directory {
    
    /**
     * Equals the simple name Directory, which matches the schema class DbSchema creates from this
     * model class.
     */
    public static final String    CLASSNAME_DIRECTORY        =       Directory.class.getSimpleName();

    
    
    private     String    name           = null;
    private     Date      lastUpdate     = null;
    private     int       numPhotos      = 0;
    private     Date      oldestPhotoDate = null;
    private     Date      newestPhotoDate = null;
    private     String    directoryTitle = null;      // Titel des Verzeichnisses
    /**
     * Thumbnail bytes, or null when no photo was given or thumbnail creation failed.
     */
    private     byte[]    thumb          = null;

    
    public Directory(File directory, Integer numPhotos, DirectoryStatistic directoryStatistic, PhotoInFileSystem photoInFileSystem) {
        // A non-directory is rejected with an unchecked exception, so lastUpdate below always
        // comes from a real folder.
        if (!directory.isDirectory()) {
            throw new RuntimeException("File must be directory");
        }
        this.name = PicApportUtil.getAbsolutePath(directory);
        this.lastUpdate = new Date(directory.lastModified());
        // A null count leaves numPhotos at 0 and skips the statistics and the thumbnail, so the
        // dates, title and thumb stay null. A negative count is clamped, so -3 becomes 0.
        if( numPhotos!=null) {
            this.numPhotos = Math.max(0, numPhotos.intValue());
            // The statistic is optional even with a count; without it the dates and title stay
            // null while the thumbnail may still be built.
            if( null != directoryStatistic) {
                oldestPhotoDate = directoryStatistic.getOldestPhotoDate(); 
                newestPhotoDate = directoryStatistic.getNewestPhotoDate();
                directoryTitle = directoryStatistic.getDirectoryTitle();
            }
            if( null != photoInFileSystem) {
                thumb = createThumbnail( photoInFileSystem);
            }
        }
    }

    /**
     * Reads the photo's JPEG through the metadata extractor and scales it with the thumbnail mode,
     * quality and scale method from the properties. Any exception is logged, in full only at trace
     * level 4, and null is returned, so a bad image never stops the constructor.
     */
    private byte[] createThumbnail(PhotoInFileSystem photoInFileSystem) {

        byte[] tmpThumb=null;
        try {
            PicApportProperties   props  = PicApportProperties.getInstance();
            CcJpegUtils           jpgUtils = CcJpegUtils.getInstance();
            CcImageMetaDataExtractor metaData = new CcImageMetaDataExtractor(photoInFileSystem.getFileWithJpgImage());
            tmpThumb = jpgUtils.getThumbImage(metaData, 80, props.getThumbMode(), props.getFotoThumbQuality(),
                    props.getFotoJpgScaleMethod(), true, true);
        } catch (Exception e) {
            if( GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("Directory.createThumbnail", e);
            }
        }
        return tmpThumb;
    }

    
    public String getName() {
        return name;
    }
    
    /**
     * lastUpdate is set on every constructor path, so this never meets null.
     */
    public long getLastUpdateAsLong() {
        return this.lastUpdate.getTime();
    }

    public Date getLastUpdate() {
        return this.lastUpdate;
    }

    public int getNumPhotos() {
        return numPhotos;
    }
    
    protected void save( ODatabaseSession db) {

        // Builds a new document rather than updating an existing one; in the schema, directoryName
        // carries a unique index.
        ODocument    oDbRecord = new ODocument(CLASSNAME_DIRECTORY);

        // Einzelfelder befüllen
        oDbRecord.field( Field.DIRECTORY_NAME.getName(),            name);
        // Field names come from the enum, so a rename there changes both the schema and the stored
        // records.
        oDbRecord.field( Field.DIRECTORY_LAST_UPDATE.getName(),     lastUpdate);
        oDbRecord.field( Field.DIRECTORY_NUM_PHOTOS.getName(),      numPhotos);
        oDbRecord.field( Field.DIRECTORY_OLDEST_PHOTO.getName(),    oldestPhotoDate);
        oDbRecord.field( Field.DIRECTORY_NEWEST_PHOTO.getName(),    newestPhotoDate);
        oDbRecord.field( Field.DIRECTORY_TITLE.getName(),           directoryTitle);
        oDbRecord.field( Field.DIRECTORY_THUMB.getName(),           thumb);

        db.save( oDbRecord); 
    }
    
    
    
}

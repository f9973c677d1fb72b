/*
 * Declares what callers can do with one view session: count and read its photos by list position
 * or by record id, stream scaled images and map markers, track when it was created and last used,
 * rate, mark and filter its photos, report whether it is read-only, and translate positions into
 * another session. Most methods take a list index, while getPhoto, isPhotoMarked and
 * getRatingString take a record id, and getPhotoRecId converts an index into a record id.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.geo.GeoRect;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

/**
 * An Interface to access elements in a PicApport-Viewsession
 */

public interface IPicApportViewSession {
    int getVid( );

    List<PicApportUrlParameter> getUrlParameter( );

    int getNumPhotos( );

    String getQuery( );

    Photo getPhoto( int recId );

    int getPhotoRecId( int index );

    PhotoInFileSystem getPhotoFile( int index );

    void writeImageToStream( OutputStream outputStream, int index, int width, int height, int subscale, boolean scale )
            throws Exception;

    void setTimeStampLastUsage( long usage );

    long getTimeStampLastUsage( );

    long getTimeStampCreated( );

    GeoRect getGeoRect( );

    void writeMarkerToStream( Writer writer, boolean asArray ) throws IOException;

    void updateRating( int index, String value );

    String getRatingString( int recId, String ratingName );

    PicApportFotoList getFilteredFileList( String filter );

    int markPhotoByIndex( int index, boolean mark, String userName );

    boolean isPhotoMarked( int recId );

    /**
     * The destination session is passed in, so an index that is valid in this session can be
     * turned into a position in another session.
     */
    int mapIndex( IPicApportViewSession destinationVs, int index );

    SelectedMetadata getMetadataForSelection( String selection, boolean mark, boolean rating, String format );

	boolean isReadonly();
}

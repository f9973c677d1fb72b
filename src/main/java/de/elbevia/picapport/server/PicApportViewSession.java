package de.elbevia.picapport.server;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.geo.GeoRect;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.essc.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos found by one query of a PicApportSession, addressed by their index in the list.
 * <p>
 * A selection is a comma separated list of indexes and ranges, e.g. "0,2,5-7".
 */
public class PicApportViewSession implements IPicApportViewSession {

    private final PicApportSession session;
    private final int vid;
    private final String query;
    private final QueryResult result;
    private final long timeStampCreated = System.currentTimeMillis();
    private volatile long timeStampLastUsage = timeStampCreated;

    PicApportViewSession(PicApportSession session, int vid, String query, QueryResult result) {
        this.session = session;
        this.vid = vid;
        this.query = query;
        this.result = result;
    }

    /**
     * The valid indexes of a selection such as "0,2,5-7", in the given order; indexes outside
     * 0..numPhotos-1 are left out.
     */
    public static int[] parseSelection(String selection, int numPhotos) {
        List<Integer> indexes = new ArrayList<>();
        for (String part : selection.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int dash = p.indexOf('-', 1);
            int from = Integer.parseInt(dash > 0 ? p.substring(0, dash).trim() : p);
            int to = dash > 0 ? Integer.parseInt(p.substring(dash + 1).trim()) : from;
            for (int i = Math.max(0, from); i <= Math.min(to, numPhotos - 1); i++) {
                indexes.add(i);
            }
        }
        return indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    private int[] parseSelection(String selection) {
        return parseSelection(selection, getNumPhotos());
    }

    private static DbWrapper openDb() {
        return PicApportDBService.getInstance().getDbWrapper();
    }

    @Override
    public int getVid() {
        return vid;
    }

    /**
     * Nothing reads the URL parameters of a view session, so there are none.
     */
    @Override
    public List<PicApportUrlParameter> getUrlParameter() {
        return Collections.emptyList();
    }

    @Override
    public int getNumPhotos() {
        return result.getNumPhotosFound();
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public Photo getPhoto(int recId) {
        try (DbWrapper dbw = openDb()) {
            return dbw.getPhoto(dbw.getPhotoDocument(recId));
        }
    }

    @Override
    public int getPhotoRecId(int index) {
        return result.getRecId(index);
    }

    @Override
    public PhotoInFileSystem getPhotoFile(int index) {
        return new PhotoInFileSystem(result.getFileName(index));
    }

    /**
     * Without scale the bytes of the photo file are copied. Otherwise subscale above 0 gives a
     * square of that size, else the photo is scaled into width x height.
     */
    @Override
    public void writeImageToStream(OutputStream outputStream, int index, int width, int height, int subscale, boolean scale)
            throws Exception {
        File file = getPhotoFile(index).getFileWithJpgImage();
        PicApportProperties props = PicApportProperties.getInstance();
        if (!scale) {
            Files.copy(file.toPath(), outputStream);
        } else if (subscale > 0) {
            CcJpegUtils.getInstance().writeSquareImage(outputStream, file, subscale, props.getFotoThumbQuality());
        } else {
            CcJpegUtils.getInstance().writeScaledImage(outputStream, file, width, height, props.getFotoThumbQuality(),
                props.getFotoJpgScaleMethod());
        }
    }

    @Override
    public void setTimeStampLastUsage(long usage) {
        this.timeStampLastUsage = usage;
    }

    @Override
    public long getTimeStampLastUsage() {
        return timeStampLastUsage;
    }

    @Override
    public long getTimeStampCreated() {
        return timeStampCreated;
    }

    /**
     * The smallest rectangle holding all photos with coordinates, null when none has any.
     */
    @Override
    public GeoRect getGeoRect() {
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        boolean found = false;
        try (DbWrapper dbw = openDb()) {
            for (int i = 0; i < getNumPhotos(); i++) {
                Photo photo = dbw.getPhoto(dbw.getPhotoDocument(getPhotoRecId(i)));
                if (photo.hasGeoCoordinates()) {
                    found = true;
                    minLat = Math.min(minLat, photo.getLatitude());
                    maxLat = Math.max(maxLat, photo.getLatitude());
                    minLng = Math.min(minLng, photo.getLongitude());
                    maxLng = Math.max(maxLng, photo.getLongitude());
                }
            }
        }
        return found ? new GeoRect(minLat, minLng, maxLat, maxLng) : null;
    }

    /**
     * Writes a JSON array with one entry per photo with coordinates: [index,lat,lng] when asArray,
     * else {"index":..,"lat":..,"lng":..}.
     */
    @Override
    public void writeMarkerToStream(Writer writer, boolean asArray) throws IOException {
        JSONArray markers = new JSONArray();
        try (DbWrapper dbw = openDb()) {
            for (int i = 0; i < getNumPhotos(); i++) {
                Photo photo = dbw.getPhoto(dbw.getPhotoDocument(getPhotoRecId(i)));
                if (photo.hasGeoCoordinates()) {
                    markers.put(asArray ? new JSONArray().put(i).put(photo.getLatitude()).put(photo.getLongitude())
                        : new JSONObject().put("index", i).put("lat", photo.getLatitude()).put("lng", photo.getLongitude()));
                }
            }
        }
        markers.write(writer);
        writer.flush();
    }

    /**
     * Writes the rating (0 to 5) into the photo file and the database.
     */
    @Override
    public void updateRating(int index, String value) {
        try (DbWrapper dbw = openDb()) {
            int rating = Math.max(0, Math.min(5, Integer.parseInt(value.trim())));
            CcJpegUtils.setRating(getPhotoFile(index).getFileWithJpgImage(), rating);
            ODocument doc = dbw.getPhotoDocument(getPhotoRecId(index));
            doc.field(Field.PHOTO_RATING.getName(), rating);
            doc.save();
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) GenLog.dumpException(e);
            else GenLog.dumpExceptionError("PicApportViewSession.updateRating", e);
        }
    }

    /**
     * "likes" gives the number of likes, any other name the rating.
     */
    @Override
    public String getRatingString(int recId, String ratingName) {
        Photo photo = getPhoto(recId);
        return "" + ("likes".equals(ratingName) ? photo.getNormalizedLikes() : photo.getNormalizedRating());
    }

    /**
     * The file names of the selected photos.
     */
    @Override
    public PicApportFotoList getFilteredFileList(String filter) {
        PicApportFotoList list = new PicApportFotoList();
        for (int index : parseSelection(filter)) {
            list.add(result.getFileName(index));
        }
        return list;
    }

    /**
     * Marks or unmarks the photo for the session's user and returns the user's number of marked
     * photos.
     */
    @Override
    public int markPhotoByIndex(int index, boolean mark, String userName) {
        return session.getUserSession().getMarkedPhotos().mark(getPhotoRecId(index), mark);
    }

    @Override
    public boolean isPhotoMarked(int recId) {
        return session.getUserSession().getMarkedPhotos().getBitSet().get(recId);
    }

    /**
     * Index of the same photo in destinationVs, -1 when it is not there.
     */
    @Override
    public int mapIndex(IPicApportViewSession destinationVs, int index) {
        int recId = getPhotoRecId(index);
        for (int i = 0; i < destinationVs.getNumPhotos(); i++) {
            if (destinationVs.getPhotoRecId(i) == recId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects title, description, rating, date, time, keywords, persons and the session user's
     * tags of the selected photos. mark, rating and format change nothing here.
     */
    @Override
    public SelectedMetadata getMetadataForSelection(String selection, boolean mark, boolean rating, String format) {
        SelectedMetadata meta = new SelectedMetadata();
        String uid = session.getUserSession().getUid();
        try (DbWrapper dbw = openDb()) {
            for (int index : parseSelection(selection)) {
                ODocument doc = dbw.getPhotoDocument(getPhotoRecId(index));
                meta.add(dbw.getPhoto(doc), uid != null ? dbw.getUserTagsForPhoto(doc, uid) : null);
            }
        }
        return meta;
    }

    /**
     * Read only for a user who is not signed in.
     */
    @Override
    public boolean isReadonly() {
        UserSession us = session.getUserSession();
        return !us.isActive();
    }
}

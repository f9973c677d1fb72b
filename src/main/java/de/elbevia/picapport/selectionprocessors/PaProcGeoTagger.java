/*
 * Writes one fixed latitude/longitude pair into the JPEG file and the database record of each
 * photo it is given. init reads "lat", "lng" and "mode" from the request JSON once, and every
 * later processPhoto call reuses those values. In the default mode, a photo whose record already
 * holds both coordinates is skipped and reported as an info; in "overwrite" mode it is written
 * anyway. Per-photo failures are logged, counted as problems and added to the shared pprg result
 * instead of being rethrown.
 */
package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.util.ResourceBundle;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.json.JSONObject;

/**
 * Processor-Plugin for PicApport.<br>
 * Adds GPS-Tag to photos, optionally overwriting existing coordinates.
 */
public class PaProcGeoTagger implements IPicApportPhotoProcessorPlugin {

    /**
     * Localized message bundle; here it supplies the "GPSnotOverwritten" text used for skipped
     * photos.
     */
    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    //  Generator for ProcessorPluginResult:
    ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport Geotagger");

    /**
     * Set by init; while false, photos that already have both coordinates stored are left
     * untouched.
     */
    private boolean modeOverwrite = false;

    /**
     * Target coordinates in degrees from the client, applied unchanged to every photo of the run.
     */
    private double lat;
    private double lng;

    /**
     * Running tallies kept across all processPhoto calls of one run.
     */
    private int numRejected = 0;
    private int numSuccessful = 0;

    /**
     * Constructor.
     */
    public PaProcGeoTagger() {
        super();
    }

    @Override
    public void init(RequestStatus request) {
        //  Get parameters:
        JSONObject json = request.getJsonDataIn();
        // getDouble throws if "lat" or "lng" is missing or not numeric, so init fails before any
        // photo is touched.
        this.lat = json.getDouble("lat");
        this.lng = json.getDouble("lng");
        // "mode" must be present, because get throws on a missing key; any value other than the
        // exact string "overwrite" keeps the protecting mode.
        this.modeOverwrite = "overwrite".equals(json.get("mode"));
    }

    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
    }

    @Override
    public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
        boolean isDbChanged = false;

        try {
            ODocument photo = dbWrapper.getPhotoDocument(photoId);

            if (!this.modeOverwrite) {
                Double existingLat = photo.field(Field.PHOTO_LATITUDE.getName());
                Double existingLng = photo.field(Field.PHOTO_LONGITUDE.getName());
                // Only a complete pair counts as existing: a record holding just a latitude or
                // just a longitude is overwritten.
                boolean coordinatesExist = existingLat != null && existingLng != null;
                if (coordinatesExist) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpDebugMessage("PaProcGeoTagger.processPhoto.rejected: GPS coordinates exits for: " + photo.field(Field.PHOTO_FILE_NAME.getName()));
                    }
                    this.numRejected++;
                    String rejectMsg = StringUtil.getFormattedString(res, "GPSnotOverwritten", "lat=" + existingLat + " lng=" + existingLng);
                    // A skip counts as an info, not a problem, and returns false so the caller
                    // sees no database change.
                    request.incrementInfos();
                    pprg.addPhoto(rejectMsg, request, photoId, index, photoInFileSystem);
                    return false;
                }
            }
            //  Write GPS into XMPtag of photo:
            CcJpegUtils.setGpsInDegrees(photoInFileSystem.getFileWithJpgImage(), this.lng, this.lat);
            photo.field(Field.PHOTO_LATITUDE.getName(), this.lat);
            photo.field(Field.PHOTO_LONGITUDE.getName(), this.lng);
            // Saved only after both fields are set, so the record never stores a half-updated
            // pair.
            photo.save();
            this.numSuccessful++;
            isDbChanged = true;
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PaProcGeoTagger.processPhoto", e);
            }
            request.incrementProblems();
            this.pprg.addPhoto(e, request, photoId, index, photoInFileSystem);
        }
        // True only when both the file and the record were written.
        return isDbChanged;

    }

    private boolean simulateProcessor(int index) throws InterruptedException {
        if (((index + 1) % 5) == 0) {
            throw new RuntimeException("Simulator Error occured");
        }
        Thread.sleep(index < 100 ? 10 : 100);
        return false;
    }

    /**
     * After processing each photo you can collect statistics.-
     *
     * @return ProcessorPluginResult with result data.
     */
    @Override
    public ProcessorPluginResult getProcessorPluginResult() {
        return this.pprg.getProcessorPluginResult();
    }

    /**
     * After processing each photo you can add your own optional JSON-data as part of result.<br>
     * Return NULL if no additional JSON-data should be added.
     *
     * @param extended Flag to indicate if you should add extended informations.-
     * @return JSONObject with additional data-objects or null.
     */
    @Override
    public JSONObject getOptionalJsonResult(boolean extended) {
        return null;
    }

}

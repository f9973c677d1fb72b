/*
 * Builds an HTML report of each selected photo's database data, the calling user's tags and the
 * users who like it, and changes nothing. init marks the request as a report, processPhoto feeds
 * one photo per call into one shared generator, and getProcessorPluginResult fetches the finished
 * HTML once and keeps it.
 */
package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**
 * Processor-Plugin for PicApport.<br>
 * Reports the metadata, user tags and likes of the selected photos as HTML. Changes nothing.
 */
public class PaProcMetaDetails implements IPicApportPhotoProcessorPlugin {

    private ProcessorPluginMetadataDetailsGenerator generator = new ProcessorPluginMetadataDetailsGenerator();

    /** The generator closes its HTML on each call, so its result is fetched only once. */
    private ProcessorPluginResult result = null;

    @Override
    public void init(RequestStatus request) {
        request.setReport(true);
    }

    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
    }

    @Override
    public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
        try {
            // The document is read once and used for both the photo data and the user's tags,
            // while the likes are looked up by photo id.
            ODocument photo = dbWrapper.getPhotoDocument(photoId);
            generator.addPhoto(request, photoId, index, photoInFileSystem, dbWrapper.getPhoto(photo),
                    dbWrapper.getUserTagsForPhoto(photo, userId), dbWrapper.getAllUsersThatLikeThePhoto(photoId));
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PaProcMetaDetails.processPhoto", e);
            }
            // A failing photo is counted as a problem and gets an error row in the same report,
            // and the run goes on with the next photo.
            request.incrementProblems();
            generator.addPhotoError(request, photoId, index, photoInFileSystem, e);
        }
        // Always false, since reading metadata leaves the database unchanged.
        return false;
    }

    @Override
    public synchronized ProcessorPluginResult getProcessorPluginResult() {
        if (null == result) {
            result = generator.getProcessorPluginResult();
        }
        return result;
    }

    @Override
    public JSONObject getOptionalJsonResult(boolean extended) {
        return null;
    }

}

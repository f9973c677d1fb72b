package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import org.json.JSONObject;

/**
 * A batch processor run by PhotoSelectionProcessor on the selected photos. A new instance is
 * created for each run (public no-arg constructor), then init, processPhoto per photo and
 * terminate are called.
 */
public interface IPicApportPhotoProcessorPlugin {

    /**
     * Called once before the first photo; reads the parameters from request.getJsonDataIn().
     */
    void init(RequestStatus request);

    /**
     * Processes one photo.
     *
     * @return true if the database was changed
     */
    boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception;

    /**
     * Called once after the run, also after an abort or an error.
     */
    void terminate(String userId, RequestStatus request) throws Exception;

    /**
     * @return the result shown to the user, or null if there is none
     */
    ProcessorPluginResult getProcessorPluginResult();

    /**
     * @param extended true after a normal end, false after an abort
     * @return additional JSON data for the final status, or null
     */
    JSONObject getOptionalJsonResult(boolean extended);

}

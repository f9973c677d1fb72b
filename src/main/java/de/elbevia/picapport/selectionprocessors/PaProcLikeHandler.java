package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**
 * Processor-Plugin for PicApport.<br>
 * Sets, removes or toggles the like of the calling user on the selected photos.
 * JSON parameter "value": 0 removes the like, 1 sets it, any other number toggles it.
 */
public class PaProcLikeHandler implements IPicApportPhotoProcessorPlugin {

    //  Generator for ProcessorPluginResult:
    ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport like handler");

    private int likeCommand;

    @Override
    public void init(RequestStatus request) {
        this.likeCommand = request.getJsonDataIn().getInt("value");
    }

    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
    }

    @Override
    public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
        try {
            // updateLike adds newCount and iLike to the notification for the front end.
            JSONObject notification = new JSONObject().put("type", "like").put("index", index);
            dbWrapper.updateLike(userId, photoId, notification, this.likeCommand);
            request.addNotification(notification);
            return true;
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PaProcLikeHandler.processPhoto", e);
            }
            request.incrementProblems();
            this.pprg.addPhoto(e, request, photoId, index, photoInFileSystem);
        }
        return false;
    }

    @Override
    public ProcessorPluginResult getProcessorPluginResult() {
        return this.pprg.getProcessorPluginResult();
    }

    @Override
    public JSONObject getOptionalJsonResult(boolean extended) {
        return null;
    }

}

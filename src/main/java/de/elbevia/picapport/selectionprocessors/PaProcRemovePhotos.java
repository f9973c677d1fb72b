/*
 * Removes the original file of each photo it is given, then passes that photo's database record to
 * dbWrapper.checkPhotoForRemoval together with the configured root file names. The robot "days to
 * keep" setting picks the mode: a positive value renames the file with a dated suffix so it stays
 * on disk, while zero or less deletes it at once. Every call writes a "REMOV@" log line before
 * anything is attempted. Failures inside the removal are logged, counted as problems and added to
 * the pprg result instead of being rethrown; init and terminate do nothing.
 */
package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**
 * Processor-Plugin for PicApport.<br>
 * Removes photos from the file system (directly or by renaming) and from the database.
 */
public class PaProcRemovePhotos implements IPicApportPhotoProcessorPlugin {

    /**
     * Timestamp format for the removal log line, with the time first and the date after it.
     */
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss.SSS yyyy-MM-dd");

    /**
     * Eight-digit day stamp that becomes part of the rename suffix.
     */
    public static final SimpleDateFormat EXTDATEFORMAT = new SimpleDateFormat("yyyyMMdd");

    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    //  Generator for ProcessorPluginResult:
    ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport remove Photos");

    private boolean dbWasUpdated = false;

    private int numSuccessful = 0;

    /**
     * Constructor.
     */
    public PaProcRemovePhotos() {
        super();
    }

    @Override
    public void init(RequestStatus request) {
    }

    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
    }

    @Override
    public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
        boolean isDbChanged = false;

        PicApportProperties props = PicApportProperties.getInstance();
        // Read on every call, so a settings change takes effect from the next photo; e.g. 3 days
        // gives 72 hours, and only whether this is positive is used.
        int daysToKeep = props.getRobotDaysKeepDeletedPhotos();
        int hrsToKeep = daysToKeep * 24;
        String[] rootFileNames = props.getRootFileNames();

        Date now = new Date();
        String removeMode = daysToKeep > 0 ? "DaysToKeep=" + daysToKeep : "Direct-Delete";
        // The renamed file is the canonical path followed by ".$@$", the eight-digit day and
        // "$pa$removed".
        String suffix = ".$@$" + EXTDATEFORMAT.format(now) + "$pa$removed";
        String logNow = logDateFormat.format(now);
        // Logged outside the try, so failed attempts also leave a line; an exception thrown here
        // is not caught and reaches the caller.
        GenLog.dumpMessage("REMOV@ " + logNow + " " + removeMode + ": userid=" + userId + " file=" + photoInFileSystem.getOriginalFile().getAbsolutePath());

        try {
            // The record is fetched before the file is touched, so a failed lookup leaves the file
            // in place.
            ODocument photo = dbWrapper.getPhotoDocument(photoId);

            if (hrsToKeep > 0) {
                deleteByRename(photoInFileSystem, suffix);
            } else {
                directDeletePhoto(photoInFileSystem);
            }
            // Reached only after the file step succeeded; if renaming or deleting throws, the
            // database record is left as it was.
            dbWrapper.checkPhotoForRemoval(photo, rootFileNames);

            isDbChanged = true;
            this.numSuccessful++;
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PaProcRemovePhotos.processPhoto", e);
            }
            request.incrementProblems();
            this.pprg.addPhoto(e, request, photoId, index, photoInFileSystem);
        }
        return isDbChanged;
    }

    private void deleteByRename(PhotoInFileSystem photoInFileSystem, String suffix) throws IOException {
        // rename photo to avoid new indexing and prepare lazy deletion:
        String newName = photoInFileSystem.getOriginalFile().getCanonicalPath() + suffix; // not-getAbsolute-path!
        File to = new File(newName);
        // REPLACE_EXISTING lets a second removal of the same file name on the same day replace the
        // earlier renamed copy instead of failing.
        Files.move(photoInFileSystem.getOriginalFile().toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void directDeletePhoto(PhotoInFileSystem photoInFileSystem) throws IOException {
        // File.delete reports failure by returning false; turning that into an IOException sends
        // it to processPhoto's catch, where it is counted as a problem.
        boolean deleted = photoInFileSystem.getOriginalFile().delete();
        if (!deleted) {
            throw new IOException("Could not delete File: " + photoInFileSystem.getOriginalFile().getAbsolutePath());
        }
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

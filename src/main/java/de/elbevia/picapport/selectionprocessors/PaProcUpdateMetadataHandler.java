/*
 * Applies one metadata edit, chosen by "action" in the request JSON, to the JPEG file and the
 * database record of each photo it is given. init reads and validates the parameters once and
 * rejects unknown actions; processPhoto then dispatches to one setter per field. Each setter
 * writes the file first, saves the record with the edited and search fields emptied, sets the new
 * value, updates a bit in the metaflags field and rebuilds the text and fuzzy search fields
 * through dbWrapper.getPhoto. processPhoto saves the final state when a setter returns true, and
 * for date or time edits passes the old creation date to checkForTimelineUpdate.
 */
package de.elbevia.picapport.selectionprocessors;

import com.adobe.xmp.XMPException;
import com.drew.imaging.ImageProcessingException;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import net.essc.util.GenDate;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.json.JSONObject;

/**
 * Processor-Plugin for PicApport.<br>
 * Writes updated metadata-fields for selected photos.
 * Title, description, persons, keywords, date, time, rating
 */
public class PaProcUpdateMetadataHandler implements IPicApportPhotoProcessorPlugin {

    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    //  Generator for ProcessorPluginResult:
    ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport update metadata");

    private int numSuccessful = 0;

    /**
     * Client-side field id; processPhoto uses it only for "remove-tag", to choose between keywords
     * and persons.
     */
    private String id;
    private String action;
    private String valueString;
    /**
     * Filled by init only for "set-date" and "set-time" respectively; for every other action they
     * stay null.
     */
    private GenDate parsedDate;
    private GenDate parsedTime;
    /**
     * Always within 0..5 after init's clamping.
     */
    private int rating = 0;
    private boolean fromBtn;
    private Photo photo;

    /**
     * Constructor.-
     */
    public PaProcUpdateMetadataHandler() {
        super();
    }

    @Override
    public void init(RequestStatus request) {
        //  Get parameters:
        JSONObject json = request.getJsonDataIn();
        // Each getter throws if its key is missing, so all four keys must be sent even when the
        // action ignores the value.
        this.id = json.getString("id");
        this.action = json.getString("action");
        this.valueString = json.getString("value");
        this.fromBtn = json.getBoolean("fromBtn");

        switch (this.action) {
            case "set-rating":
                // The number is clamped to 0..5, e.g. "7" becomes 5 and "-2" becomes 0.
                this.rating = Math.max(0, Math.min(5, StringUtil.string2int(this.valueString)));
                break;
            case "set-title":
            case "set-description":
            case "add-keywords":
            case "add-persons":
            case "remove-tag":
                // These actions need no parsing; processPhoto uses valueString as it is.
                break;
            case "set-time":
                try {
                    // Cloning gives this parse its own instance of the shared static format, since
                    // SimpleDateFormat changes its internal calendar while parsing.
                    SimpleDateFormat timeFormat = (SimpleDateFormat) SelectedMetadata.META_EDIT_TIME_FORMAT.clone();
                    this.parsedTime = new GenDate(timeFormat.parse(this.valueString));
                } catch (ParseException e) {
                    // The long time pattern is tried first and the short one second; if both fail,
                    // the RuntimeException names both patterns and init aborts the whole run.
                    try {
                        SimpleDateFormat timeFormat = (SimpleDateFormat) SelectedMetadata.META_EDIT_TIME_FORMAT_SHORT.clone();
                        this.parsedTime = new GenDate(timeFormat.parse(this.valueString));
                    } catch (ParseException e2) {
                        throw new RuntimeException(StringUtil.getFormattedString(res, "SbMsgInvalidDateTime", this.valueString,
                                ((SimpleDateFormat) SelectedMetadata.META_EDIT_TIME_FORMAT).toPattern() + " (" + ((SimpleDateFormat) SelectedMetadata.META_EDIT_TIME_FORMAT_SHORT).toPattern() + ")"));
                    }
                }
                break;
            case "set-date":
                try {
                    SimpleDateFormat dateFormat = (SimpleDateFormat) SelectedMetadata.META_EDIT_DATE_FORMAT.clone();
                    this.parsedDate = new GenDate(dateFormat.parse(this.valueString));
                } catch (ParseException e1) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(e1);
                    }
                    throw new RuntimeException(StringUtil.getFormattedString(res, "SbMsgInvalidDateTime", this.valueString, ((SimpleDateFormat) SelectedMetadata.META_EDIT_DATE_FORMAT).toPattern()));
                }
                break;
            default:
                // Rejecting unknown actions here means processPhoto's switch, which has no default
                // branch, only sees listed values.
                throw new RuntimeException("PaProcUpdateMetadataHandler: invalid action:" + this.action + " for id:" + this.id);
        }
    }

    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
    }

    @Override
    public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus request, int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
        boolean isDbChanged = false;

        try {
            ODocument photo = dbWrapper.getPhotoDocument(photoId);
            // For date and time edits, the creation date is captured before the setter replaces
            // it, so the timeline check receives the old value.
            Date updateTimelineDate = null;

            switch (this.action) {
                case "set-rating":
                    isDbChanged = setRating(photo, request, index, photoInFileSystem);
                    break;
                case "set-title":
                    isDbChanged = setTitle(dbWrapper, photo, request, index, photoInFileSystem);
                    break;
                case "set-date":
                    updateTimelineDate = (Date) photo.field(Field.PHOTO_CREATION_DATE.getName());
                    isDbChanged = setDate(dbWrapper, photo, request, index, photoInFileSystem);
                    break;
                case "set-time":
                    updateTimelineDate = (Date) photo.field(Field.PHOTO_CREATION_DATE.getName());
                    isDbChanged = setTime(dbWrapper, photo, request, index, photoInFileSystem);
                    break;
                case "set-description":
                    isDbChanged = setDescription(dbWrapper, photo, request, index, photoInFileSystem);
                    break;
                case "add-keywords":
                    isDbChanged = setKeywords(dbWrapper, photo, request, index, photoInFileSystem, true);
                    break;
                case "add-persons":
                    isDbChanged = setPersons(dbWrapper, photo, request, index, photoInFileSystem, true);
                    break;
                case "remove-tag":
                    // If id matches neither field, nothing is written and false is returned, yet
                    // the photo is still counted as successful.
                    if ("pa-editmeta-keywords".equals(id)) {
                        isDbChanged = setKeywords(dbWrapper, photo, request, index, photoInFileSystem, false);
                    } else if ("pa-editmeta-persons".equals(id)) {
                        isDbChanged = setPersons(dbWrapper, photo, request, index, photoInFileSystem, false);
                    }
                    break;
            }
            if (isDbChanged) {
                // The setters leave their final values unsaved; this save stores them, and the
                // timeline check runs only after it.
                photo.save();
                if( null != updateTimelineDate ) {
                    // any time updated, also the date might have changed
                    dbWrapper.checkForTimelineUpdate(updateTimelineDate, photo);
                }
            }
            this.numSuccessful++;
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PaProcUpdateMetadataHandler.processPhoto", e);
            }
            // Exceptions from any setter, including file-write errors, end up here, so one bad
            // photo does not stop the run.
            request.incrementProblems();
            this.pprg.addPhoto(e, request, photoId, index, photoInFileSystem);
        }
        return isDbChanged;
    }

    private boolean setRating(ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem) throws IOException, XMPException {
        // The file is written first, then the record field; the notification carries the index so
        // the client can update that one entry. The record is saved later by processPhoto.
        CcJpegUtils.setRating(photoInFileSystem.getFileWithJpgImage(), this.rating);
        photo.field(Field.PHOTO_RATING.getName(), this.rating);
        request.addNotification(new JSONObject().put("type", "rating").put("index", index).put("r", this.rating));
        return true;
    }

    private boolean setTitle(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem) throws IOException, XMPException, ImageWriteException, ImageReadException {
        CcJpegUtils.setTitle(photoInFileSystem.getFileWithJpgImage(), this.valueString);
        // The record is saved once with the title and search fields emptied and then refilled; the
        // final save happens in processPhoto.
        photo.field(Field.PHOTO_TITLE.getName(), "");
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        photo.field(Field.PHOTO_TITLE.getName(), this.valueString);
        // Bit 2 is set when the new title is blank (empty or only whitespace) and cleared
        // otherwise, e.g. "  " sets it.
        updateMetaFlags(photo, 2, this.valueString.trim().length() < 1);

        Photo photoObj = dbWrapper.getPhoto(photo);
        // The search fields are rebuilt from the Photo view of the document after the new title
        // has been set on it.
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private boolean setDescription(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem) throws IOException, XMPException, ImageWriteException, ImageReadException {
        // Follows the same order as setTitle: file, emptied search fields saved, new value, flag,
        // rebuilt search fields.
        CcJpegUtils.setDescription(photoInFileSystem.getFileWithJpgImage(), this.valueString);

        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        photo.field(Field.PHOTO_DESCRIPTION.getName(), this.valueString);
        // Bit 4 marks a blank description, by the same trim rule as the title.
        updateMetaFlags(photo, 4, this.valueString.trim().length() < 1);
        Photo photoObj = dbWrapper.getPhoto(photo);
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private boolean setDate(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem) throws IOException, XMPException, ImageWriteException, ImageReadException {
        // Only year, month and day are replaced; the stored time of day is kept, so 14:30 on the
        // old day becomes 14:30 on the new day. MONTH is passed straight through, so the
        // zero-based Calendar months stay consistent.
        GenDate changedDate = new GenDate((Date) photo.field(Field.PHOTO_CREATION_DATE.getName()));
        changedDate.set(this.parsedDate.get(Calendar.YEAR), this.parsedDate.get(Calendar.MONTH), this.parsedDate.get(Calendar.DAY_OF_MONTH));
        Date newDate = changedDate.getTime();
        CcJpegUtils.setCreationDate(photoInFileSystem.getFileWithJpgImage(), newDate);

        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        photo.field(Field.PHOTO_CREATION_DATE.getName(), newDate);
        // The year field is stored separately and taken from the parsed date.
        photo.field(Field.PHOTO_CREATION_YEAR.getName(), this.parsedDate.get(Calendar.YEAR));
        // Bit 1 is always cleared after a date edit, because boolSet is false.
        updateMetaFlags(photo, 1, false);

        Photo photoObj = dbWrapper.getPhoto(photo);
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private boolean setTime(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem) throws IOException, XMPException, ImageWriteException, ImageReadException {
        GenDate changedDate = new GenDate((Date) photo.field(Field.PHOTO_CREATION_DATE.getName()));
        // Only the hour, minute and second are replaced. Everything else keeps the stored creation
        // date's value.
        changedDate.set(Calendar.HOUR_OF_DAY, this.parsedTime.get(Calendar.HOUR_OF_DAY));
        changedDate.set(Calendar.MINUTE, this.parsedTime.get(Calendar.MINUTE));
        changedDate.set(Calendar.SECOND, this.parsedTime.get(Calendar.SECOND));
        // The stored date's day and the new time of day are combined into the value written to
        // both the file and the record.
        Date newDate = changedDate.getTime();
        CcJpegUtils.setCreationDate(photoInFileSystem.getFileWithJpgImage(), newDate);

        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        photo.field(Field.PHOTO_CREATION_DATE.getName(), newDate);
        // Bit 1 is always cleared after a time edit as well.
        updateMetaFlags(photo, 1, false);

        Photo photoObj = dbWrapper.getPhoto(photo);
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private boolean setKeywords(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem, boolean add) throws IOException, XMPException, ImageWriteException, ImageReadException, ImageProcessingException {
        // valueString is parsed as the change list: with add true its tags are merged into the
        // file, with false they are removed from it.
        TagList deltaKeywords = new TagList(this.valueString, false, false);
        CcJpegUtils.setKeywords(photoInFileSystem.getFileWithJpgImage(), deltaKeywords, add, false);

        // The extractor reads the file after it was written, so the record receives the file's
        // full resulting keyword list, not just the change.
        CcImageMetaDataExtractor metaDataExtractor = new CcImageMetaDataExtractor(photoInFileSystem.getFileWithJpgImage());

        photo.field(Field.PHOTO_KEYWORDS.getName(), "");
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        String newKeywords = metaDataExtractor.getKeyWordsAsString();
        photo.field(Field.PHOTO_KEYWORDS.getName(), newKeywords);
        // Bit 8 is set only when the extractor returns null; any non-null result, even an empty
        // string, clears it.
        updateMetaFlags(photo, 8, newKeywords == null);

        Photo photoObj = dbWrapper.getPhoto(photo);
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private boolean setPersons(DbWrapper dbWrapper, ODocument photo, RequestStatus request, int index, PhotoInFileSystem photoInFileSystem, boolean add) throws IOException, XMPException, ImageWriteException, ImageReadException, ImageProcessingException {
        TagList deltaPersons = new TagList(this.valueString, false, false);
        // The file is changed first, and the record takes its persons from re-reading the file,
        // just as setKeywords does.
        CcJpegUtils.setPersons(photoInFileSystem.getFileWithJpgImage(), deltaPersons, add, false);

        CcImageMetaDataExtractor metaDataExtractor = new CcImageMetaDataExtractor(photoInFileSystem.getFileWithJpgImage());

        photo.field(Field.PHOTO_PERSONS.getName(), "");
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
        photo.save();
        String newPersons = metaDataExtractor.getPersonsAsString();
        photo.field(Field.PHOTO_PERSONS.getName(), newPersons);
        // Bit 16 is set only when the extractor finds no persons (null).
        updateMetaFlags(photo, 16, newPersons == null);

        Photo photoObj = dbWrapper.getPhoto(photo);
        photo.field(Field.PHOTO_TEXT_SEARCH.getName(), photoObj.updateTextAndFuzzySearch());
        photo.field(Field.PHOTO_FUZZY_SEARCH.getName(), photoObj.getFuzzySearch());

        return true;
    }

    private void updateMetaFlags(ODocument photo, int flag, boolean boolSet) {

        // Unboxing into int throws a NullPointerException if the record has no metaflags value;
        // processPhoto catches it and counts the photo as a problem.
        int flags = photo.field(Field.PHOTO_METAFLAGS.getName());

        if (boolSet) {
            // The flags field works as a bit set, e.g. flags 6 with bit 2 cleared gives 4, and
            // flags 6 with bit 8 set gives 14.
            flags |= flag;
        } else {
            flags &= ~flag;
        }
        photo.field(Field.PHOTO_METAFLAGS.getName(), flags);
    }

    private boolean simulateProcessor(int index) throws InterruptedException {
        if (((index + 1) % 5) == 0) {
            throw new RuntimeException("Simulator Error occured");
        }
        Thread.sleep(index < 50 ? 100 : 10);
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

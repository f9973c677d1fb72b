/*
 * Maps one photo between three places: the image file's metadata, a stored OrientDB document and
 * the XML, JSON and text views built for callers. A Photo is built either from a stored document,
 * which copies each field by name, or from a PhotoInFileSystem, which reads plugin info, falls
 * back to the file time as creation date, then extracts metadata and builds the thumbnail.
 * createTextAndFuzzySearch turns the current fields into the textSearch string and, as a side
 * effect, sets fuzzySearch, so both must be rebuilt together after any metadata change.
 * saveToDocument writes the fields back and may save twice in one call.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import net.essc.util.GenDate;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;
import net.essc.util.XMLUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable and unsynchronized; during an update save, saveToDocument briefly sets
 * changed text fields to "" on this object, so a thread reading the same instance meanwhile can
 * see those empty values.
 */
public class Photo {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so each thread gets its own
     * instance; the pattern carries no zone, so dates are formatted in the JVM default time zone.
     */
    private static final ThreadLocal<SimpleDateFormat> jsonDateformat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));

    /**
     * Used as the OrientDB class name when insert creates a new document.
     */
    public static final String CLASSNAME_PHOTO = Photo.class.getSimpleName();

    private String fileName;
    private Date lastUpdate;
    private byte[] thumb;
    private Date creationDate;
    private Integer creationYear;
    private String title;
    private Integer rating;
    private String keywords;
    private String persons;
    private String software;
    private String make;
    private String model;
    private String exposureTime;
    private String isoSpeed;
    private String focalLength;
    private String apertureValue;
    private String textSearch;
    private Integer width;
    private Integer height;
    private String lens;
    private String description;
    private String fingerprint;
    private Date importDate;

    /**
     * Null for a plain image; for plugin-created photos it holds the extension returned by
     * PluginManager.getFileExtension, whose first character createTextAndFuzzySearch drops, so
     * ".xyz" becomes the tag "$xyz".
     */
    private String substitute;

    /**
     * Never read from or written to a document; only loadPluginInfo sets it, so a Photo built from
     * a stored document has no plugin keywords unless loadPluginInfo runs before the search text
     * is rebuilt.
     */
    private transient String pluginKeys = null;
    private Integer likes;
    private Double latitude;
    private Double longitude;

    private String photoID;  //Eindeutige ID des Fotos
    private String projectionType;  //Projektionstyp bei 360 Bildern

    private String fuzzySearch; // Fuzzy Search Keys

    /**
     * Bit set from the metadata extractor; bits 1, 2, 4, 8 and 0x10 each add one "$no..." search
     * keyword in addMetadataFlagsKeywords.
     */
    private int metaflags;

    /**
     * Each oDoc.field call is generic, so the stored value is cast to the field's type on
     * assignment; a stored value of another type throws ClassCastException here, while a missing
     * field just leaves null.
     */
    protected Photo(final ODocument oDoc) {

        fileName = oDoc.field(Field.PHOTO_FILE_NAME.getName());
        lastUpdate = oDoc.field(Field.PHOTO_LAST_UPDATE.getName());
        thumb = oDoc.field(Field.PHOTO_THUMB.getName());
        creationDate = oDoc.field(Field.PHOTO_CREATION_DATE.getName());
        creationYear = oDoc.field(Field.PHOTO_CREATION_YEAR.getName());
        title = oDoc.field(Field.PHOTO_TITLE.getName());
        rating = oDoc.field(Field.PHOTO_RATING.getName());
        keywords = oDoc.field(Field.PHOTO_KEYWORDS.getName());
        persons = oDoc.field(Field.PHOTO_PERSONS.getName());
        software = oDoc.field(Field.PHOTO_SOFTWARE.getName());
        make = oDoc.field(Field.PHOTO_MAKE.getName());
        model = oDoc.field(Field.PHOTO_MODEL.getName());
        exposureTime = oDoc.field(Field.PHOTO_EXPOSURE_TIME.getName());
        isoSpeed = oDoc.field(Field.PHOTO_ISO_SPEED.getName());
        focalLength = oDoc.field(Field.PHOTO_FOCAL_LENGTH.getName());
        apertureValue = oDoc.field(Field.PHOTO_APERTURE_VALUE.getName());
        textSearch = oDoc.field(Field.PHOTO_TEXT_SEARCH.getName());
        width = oDoc.field(Field.PHOTO_WIDTH.getName());
        height = oDoc.field(Field.PHOTO_HEIGHT.getName());
        lens = oDoc.field(Field.PHOTO_LENS.getName());
        description = oDoc.field(Field.PHOTO_DESCRIPTION.getName());
        fingerprint = oDoc.field(Field.PHOTO_FINGERPRINT.getName());
        importDate = oDoc.field(Field.PHOTO_IMPORTED_DATE.getName());
        substitute = oDoc.field(Field.PHOTO_SUBSTITUTE.getName());
        likes = oDoc.field(Field.PHOTO_LIKES.getName());
        latitude = oDoc.field(Field.PHOTO_LATITUDE.getName());
        longitude = oDoc.field(Field.PHOTO_LONGITUDE.getName());
        photoID = oDoc.field(Field.PHOTO_ID.getName());
        projectionType = oDoc.field(Field.PHOTO_PROJECTION_TYPE.getName());
        fuzzySearch = oDoc.field(Field.PHOTO_FUZZY_SEARCH.getName());
        // A document without this field (written by an older version) has no flags.
        final Integer tMetaflags = oDoc.field(Field.PHOTO_METAFLAGS.getName());
        // Assigning a null Integer straight to the int field would throw NullPointerException on
        // unboxing, hence the explicit default of 0.
        metaflags = tMetaflags != null ? tMetaflags : 0;
    }

    /**
     * Order matters: plugin info must be loaded before loadMetadata, because loadMetadata builds
     * the search text and that text includes pluginKeys.
     */
    public Photo(final PhotoInFileSystem pPhotoInFileSystem) {

        fileName = pPhotoInFileSystem.getPathNameForDB();
        // The file's modification time becomes lastUpdate and, through the next line, the
        // provisional creation date.
        lastUpdate = new Date(pPhotoInFileSystem.getLastModified());
        loadPluginInfo(pPhotoInFileSystem);
        // Gives a creation date and year even when the image has no date; loadMetadata only
        // replaces it if the extractor returns a non-null date, because setCreationDate ignores
        // null.
        setCreationDate(lastUpdate);

        // Metadata comes from the file returned by getFileWithJpgImage, whereas loadPluginInfo
        // looks at getOriginalFile.
        loadMetadata(pPhotoInFileSystem.getFileWithJpgImage());
    }

    /**
     * Does nothing for photos not created by a plugin, leaving substitute and pluginKeys as they
     * are; with no descriptor found, substitute is set but pluginKeys stays unchanged.
     */
    public void loadPluginInfo(final PhotoInFileSystem pPhotoInFileSystem) {
        if (pPhotoInFileSystem.isCreatedByPlugin()) {
            substitute = PluginManager.getFileExtension(pPhotoInFileSystem.getOriginalFile());
            if (substitute != null) {
                final OtherFormatsDescriptor tOtherFormatsDescriptor = PluginManager.getInstance().getPlugInDescriptor(pPhotoInFileSystem.getOriginalFile());
                if (tOtherFormatsDescriptor != null) {
                    final Properties tProps = tOtherFormatsDescriptor.getProps();
                    if (tProps != null) {
                        // The descriptor's "keywords" property is put in front of the "$plugin"
                        // tag; without properties only "$plugin" is used.
                        pluginKeys = tProps.getProperty("keywords") + " $plugin";
                    } else {
                        pluginKeys = "$plugin";
                    }
                }
            }
        }
    }

    /**
     * A new document has no stored text values, so passing true skips the empty-then-real save
     * sequence and also writes likes.
     */
    protected void insert(final ODatabaseSession db) {
        saveToDocument(db, new ODocument(CLASSNAME_PHOTO), true);
    }

    /**
     * pIncludeLikes is true only from insert; with false the stored likes are left untouched and
     * the two-step save for changed text fields is used. Every other field is written on each
     * call, null values included, except the import date, which is written only once.
     */
    protected void saveToDocument(final ODatabaseSession pDb, final ODocument pODoc, final boolean pIncludeLikes) {

        String tSaveValueTitle = null;
        String tSaveValueKeywords = null;
        String tSaveValuePersons = null;
        String tSaveValueTextSearch = null;
        String tSaveValueFuzzySearch = null;
        boolean tSaveValueWorkaroundActive = false;
        if (!pIncludeLikes) { // Workaround für OrientDB: geänderte Textfelder zuerst leer speichern, danach mit neuem Wert erneut speichern
            final StringBuffer tBuffer = new StringBuffer();
            // The two-step save applies only when both the current and the stored value are
            // non-null and differ; a change from null to text, or text to null, is saved in one
            // step. The new value is held in a local and the field is blanked for the first save.
            if (title != null && pODoc.field(Field.PHOTO_TITLE.getName()) != null && !title.equals(pODoc.field(Field.PHOTO_TITLE.getName()))) {
                tSaveValueWorkaroundActive = true;
                tSaveValueTitle = title;
                title = "";
                tBuffer.append(" PHOTO_TITLE");
            }
            if (keywords != null && pODoc.field(Field.PHOTO_KEYWORDS.getName()) != null && !keywords.equals(pODoc.field(Field.PHOTO_KEYWORDS.getName()))) {
                tSaveValueWorkaroundActive = true;
                tSaveValueKeywords = keywords;
                keywords = "";
                tBuffer.append(" PHOTO_KEYWORDS");
            }
            if (persons != null && pODoc.field(Field.PHOTO_PERSONS.getName()) != null && !persons.equals(pODoc.field(Field.PHOTO_PERSONS.getName()))) {
                tSaveValueWorkaroundActive = true;
                tSaveValuePersons = persons;
                persons = "";
                tBuffer.append(" PHOTO_PERSONS");
            }
            if (textSearch != null && pODoc.field(Field.PHOTO_TEXT_SEARCH.getName()) != null && !textSearch.equals(pODoc.field(Field.PHOTO_TEXT_SEARCH.getName()))) {
                tSaveValueWorkaroundActive = true;
                tSaveValueTextSearch = textSearch;
                textSearch = "";
                tBuffer.append(" PHOTO_TEXT_SEARCH");
            }
            if (fuzzySearch != null && pODoc.field(Field.PHOTO_FUZZY_SEARCH.getName()) != null && !fuzzySearch.equals(pODoc.field(Field.PHOTO_FUZZY_SEARCH.getName()))) {
                tSaveValueWorkaroundActive = true;
                tSaveValueFuzzySearch = fuzzySearch;
                fuzzySearch = "";
                tBuffer.append(" PHOTO_FUZZY_SEARCH");
            }
            // The buffer lists the affected fields only for this trace message; it has no other
            // use.
            if (tSaveValueWorkaroundActive && GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround active for " + tBuffer.toString());
            }
        }
        // From here every field is copied into the document; for fields caught above, this first
        // pass writes "".
        pODoc.field(Field.PHOTO_FILE_NAME.getName(), fileName);
        pODoc.field(Field.PHOTO_LAST_UPDATE.getName(), lastUpdate);
        pODoc.field(Field.PHOTO_THUMB.getName(), thumb);
        pODoc.field(Field.PHOTO_CREATION_DATE.getName(), creationDate);
        pODoc.field(Field.PHOTO_CREATION_YEAR.getName(), creationYear);
        pODoc.field(Field.PHOTO_TITLE.getName(), title);
        pODoc.field(Field.PHOTO_RATING.getName(), rating);
        pODoc.field(Field.PHOTO_KEYWORDS.getName(), keywords);
        pODoc.field(Field.PHOTO_PERSONS.getName(), persons);
        pODoc.field(Field.PHOTO_SOFTWARE.getName(), software);
        pODoc.field(Field.PHOTO_MAKE.getName(), make);
        pODoc.field(Field.PHOTO_MODEL.getName(), model);
        pODoc.field(Field.PHOTO_EXPOSURE_TIME.getName(), exposureTime);
        pODoc.field(Field.PHOTO_ISO_SPEED.getName(), isoSpeed);
        pODoc.field(Field.PHOTO_FOCAL_LENGTH.getName(), focalLength);
        pODoc.field(Field.PHOTO_APERTURE_VALUE.getName(), apertureValue);
        pODoc.field(Field.PHOTO_TEXT_SEARCH.getName(), textSearch);
        pODoc.field(Field.PHOTO_WIDTH.getName(), width);
        pODoc.field(Field.PHOTO_HEIGHT.getName(), height);
        pODoc.field(Field.PHOTO_LENS.getName(), lens);
        pODoc.field(Field.PHOTO_DESCRIPTION.getName(), description);
        pODoc.field(Field.PHOTO_FINGERPRINT.getName(), fingerprint);
        pODoc.field(Field.PHOTO_SUBSTITUTE.getName(), substitute);
        pODoc.field(Field.PHOTO_FUZZY_SEARCH.getName(), fuzzySearch);
        pODoc.field(Field.PHOTO_METAFLAGS.getName(), metaflags);
        // Checking the document rather than the field means a stored import date is never
        // overwritten, even if this instance holds a different one. During the first directory
        // scan the creation date is used instead of the current time, so an initial scan gives
        // import dates that follow the photos' own dates.
        if (pODoc.field(Field.PHOTO_IMPORTED_DATE.getName()) == null) { // Import Date only set, if first time
            if (PicApportDBService.getInstance().isInFirstDirScan()){
                importDate = creationDate;
            } else {
                importDate = new Date();
            }
            pODoc.field(Field.PHOTO_IMPORTED_DATE.getName(), importDate);
            // Called once per new document, with this photo's fingerprint, right after the import
            // date is first set.
            FingerprintManager.getInstance().removeFingerprint(fingerprint);
        }
        // For a new photo from loadMetadata this writes 0; if metadata extraction failed before
        // that assignment, likes is still null and null is written.
        if (pIncludeLikes) {
            pODoc.field(Field.PHOTO_LIKES.getName(), likes);
        }
        pODoc.field(Field.PHOTO_LATITUDE.getName(), latitude);
        pODoc.field(Field.PHOTO_LONGITUDE.getName(), longitude);
        pODoc.field(Field.PHOTO_ID.getName(), photoID);
        pODoc.field(Field.PHOTO_PROJECTION_TYPE.getName(), projectionType);

        // First save; with the two-step save active this stores "" for each changed text field.
        pDb.save(pODoc);

        // Puts the held values back into both the document and this object, then saves again, so
        // after a normal return the fields hold the same values as before the call and the
        // document stores the new text.
        if (tSaveValueWorkaroundActive){
            if (null != tSaveValueTitle){
                pODoc.field(Field.PHOTO_TITLE.getName(), tSaveValueTitle);
                title = tSaveValueTitle;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_TITLE: " + tSaveValueTitle);
                }
            }
            if (null != tSaveValueKeywords){
                pODoc.field(Field.PHOTO_KEYWORDS.getName(), tSaveValueKeywords);
                keywords = tSaveValueKeywords;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_KEYWORDS: " + tSaveValueKeywords);
                }
            }
            if (null != tSaveValuePersons){
                pODoc.field(Field.PHOTO_PERSONS.getName(), tSaveValuePersons);
                persons = tSaveValuePersons;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_PERSONS: " + tSaveValuePersons);
                }
            }
            if (null != tSaveValueTextSearch){
                pODoc.field(Field.PHOTO_TEXT_SEARCH.getName(), tSaveValueTextSearch);
                textSearch = tSaveValueTextSearch;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_TEXT_SEARCH: " + tSaveValueTextSearch);
                }
            }
            if (null != tSaveValueFuzzySearch){
                pODoc.field(Field.PHOTO_FUZZY_SEARCH.getName(), tSaveValueFuzzySearch);
                fuzzySearch = tSaveValueFuzzySearch;
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_FUZZY_SEARCH: " + tSaveValueFuzzySearch);
                }
            }
            pDb.save(pODoc);
        }

    }

    public String getFilePathName() {
        return fileName;
    }

    public PhotoInFileSystem getPhotoInFileSystem() {
        return new PhotoInFileSystem(fileName);
    }

    /**
     * lastIndexOf returns -1 when no separator is present, so substring(0) returns the whole name;
     * with '/' as separator "a/b/c.jpg" gives "c.jpg". Only the platform separator is recognised.
     */
    public String getFileName() {
        final int tSeparatorIndex = fileName.lastIndexOf(File.separatorChar);
        return fileName.substring(tSeparatorIndex + 1);
    }

    public long getLastUpdateAsLong() {
        return lastUpdate.getTime();
    }

    @SuppressWarnings("unused")
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Integer getCreationYear() {
        return creationYear;
    }

    /**
     * Uses the default locale with medium date and short time style; a new DateFormat is created
     * on each call, so no shared formatter is involved.
     */
    public String getCreationDateAsString() {

        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(getCreationDate());
    }

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("unused")
    public Integer getRating() {
        return rating;
    }

    @SuppressWarnings("unused")
    public Integer getWidth() {
        return width;
    }

    @SuppressWarnings("unused")
    public Integer getHeight() {
        return height;
    }

    public String getKeywords() {
        return keywords;
    }

    /**
     * See toList: splits on commas and semicolons and drops blank entries.
     */
    public List<String> getKeywordsAsList() {
        return toList(getKeywords());
    }

    @SuppressWarnings("unused")
    public String getTextSearch() {
        return textSearch;
    }

    /**
     * Rebuilds both textSearch and fuzzySearch from the current fields; call this after changing
     * metadata and before saveToDocument, or the stored search fields keep their old content.
     */
    public String updateTextAndFuzzySearch() {
        textSearch = createTextAndFuzzySearch();
        return textSearch;
    }

    @SuppressWarnings("unused")
    public String getFuzzySearch() {
        return fuzzySearch;
    }

    public String getPersons() {
        return persons;
    }

    public List<String> getPersonsAsList() {
        return toList(getPersons());
    }

    @SuppressWarnings("unused")
    public String getSoftware() {
        return software;
    }

    @SuppressWarnings("unused")
    public String getMake() {
        return make;
    }

    @SuppressWarnings("unused")
    public String getModel() {
        return model;
    }

    @SuppressWarnings("unused")
    public String getExposureTime() {
        return exposureTime;
    }

    @SuppressWarnings("unused")
    public String getIsoSpeed() {
        return isoSpeed;
    }

    @SuppressWarnings("unused")
    public String getFocalLength() {
        return focalLength;
    }

    @SuppressWarnings("unused")
    public String getApertureValue() {
        return apertureValue;
    }

    @SuppressWarnings("unused")
    public String getLens() {
        return lens;
    }

    /**
     * A photo counts as a substitute exactly when an extension was recorded for its original file.
     */
    @SuppressWarnings("unused")
    public boolean isSubstitute() {
        return substitute != null;
    }

    @SuppressWarnings("unused")
    public String getSubstitute() {
        return substitute;
    }

    public void setSubstitute(final String pSubstitute) {
        substitute = pSubstitute;
    }

    public String getDescription() {
        return description;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getPhotoID() {
        return photoID;
    }

    protected void setPhotoID(final String photoID) {
        this.photoID = photoID;
    }

    public String getProjectionType() {
        return projectionType;
    }

    public void setProjectionType(final String pProjectionType) {
        projectionType = pProjectionType;
    }

    public Date getImportDate() {
        return importDate;
    }

    public String getImportedDateAsString() {
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(getImportDate());
    }

    public Integer getLikes() {
        return likes;
    }


    /**
     * Both coordinates must be present; XML and JSON output skip them if either is null.
     */
    public boolean hasGeoCoordinates() {
        return latitude != null && longitude != null;
    }

    public Double getLatitude() {
        return latitude;
    }

    @SuppressWarnings("unused")
    public Double getLongitude() {
        return longitude;
    }

    /**
     * A null date is ignored so an earlier value, such as the file time, survives; the year is
     * taken through a default-zone Calendar, so it can differ from the UTC year near midnight on
     * New Year.
     */
    private void setCreationDate(final Date pDate) {
        if (pDate != null) {
            creationDate = pDate;

            final Calendar tCalendar = Calendar.getInstance();
            tCalendar.setTime(creationDate);
            creationYear = tCalendar.get(Calendar.YEAR);
        }
    }

    /**
     * Splits on each ',' or ';', trims every part and drops empty ones; "beach, sea;;sun " gives
     * [beach, sea, sun], and null gives an empty list.
     */
    private List<String> toList(final String pKeywordsOrPersons) {
        final List<String> tList = new ArrayList<>();
        if (null != pKeywordsOrPersons) {
            final String[] tParts = pKeywordsOrPersons.split("[;,]");
            for (String tPart : tParts) {
                final String tTrimmedPart = tPart.trim();
                if (tTrimmedPart.length() > 0) {
                    tList.add(tTrimmedPart);
                }
            }
        }
        return tList;
    }

    /**
     * Any exception is logged and swallowed, so the Photo is still usable: fields assigned before
     * the failure keep their values, later ones stay as they were, and neither the search text nor
     * the thumbnail is built.
     */
    private void loadMetadata(final File pFile) {
        try {
            final IccImageMetaData tMetadata = new CcImageMetaDataExtractor(pFile);

            setCreationDate(tMetadata.getCreationDate());
            title = tMetadata.getTitle();
            rating = tMetadata.getRating();
            keywords = tMetadata.getKeyWordsAsString();             // CSV String
            persons = tMetadata.getPersonsAsString();
            software = tMetadata.getSoftware();
            make = tMetadata.getMake();
            model = tMetadata.getModel();
            exposureTime = tMetadata.getExposureTime();
            isoSpeed = tMetadata.getIsoSpeed();
            focalLength = tMetadata.getFocalLength();
            apertureValue = tMetadata.getApertureValue();
            width = tMetadata.getWidth();
            height = tMetadata.getHeight();
            lens = tMetadata.getLensModel();
            description = tMetadata.getDescription();
            fingerprint = tMetadata.getFingerprint();
            photoID = tMetadata.getPicApportPhotoId();
            projectionType = tMetadata.getProjectionType();
            // A photo read from a file starts with no likes; update saves never overwrite stored
            // likes.
            likes = 0;
            latitude = tMetadata.getLatitude();
            longitude = tMetadata.getLongitude();
            metaflags = tMetadata.getMetaFlags();
            // Must run after every field above is set, since the search text and the fuzzy keys
            // are built from them.
            textSearch = createTextAndFuzzySearch();

            // Runs last and only after metadata loaded without an exception.
            loadThumb(tMetadata);

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("Photo.loadMetadata", e);
            }
        }
    }

    /**
     * Returns four selectors for finding photos near this one: day plus year, month plus year,
     * year alone, and a time range from one hour before to one hour after the creation time in the
     * JSON date pattern.
     */
    public String[] getRelativeDateSelectors() {

        final String[] tRelDates = new String[4];
        final GenDate tGenDate = new GenDate();
        tGenDate.setTime(this.creationDate);
        final String tMonth3 = PicApportUtil.getMonth3(tGenDate.get(Calendar.MONTH));
        // The day number is passed to createFixedLengthString with length 2 and fill '0', and the
        // year below with length 4, so the selector width stays fixed.
        final String tDate = tMonth3 + StringUtil.createFixedLengthString("" + tGenDate.get(Calendar.DAY_OF_MONTH), 2, true, '0');
        final String tYear = StringUtil.createFixedLengthString("" + tGenDate.get(Calendar.YEAR), 4, true, '0');
        final long milliseconds = tGenDate.getTimeInMillis();
        // 3600000 ms is one hour, so the range in the last selector spans two hours centered on
        // the creation time.
        final Date tBefore = new Date(milliseconds - 3600000);
        final Date tAfter = new Date(milliseconds + 3600000);

        tRelDates[0] = tDate + " " + tYear;
        tRelDates[1] = tMonth3 + " " + tYear;
        tRelDates[2] = tYear;
        tRelDates[3] = ">" + jsonDateformat.get().format(tBefore) + " <" + jsonDateformat.get().format(tAfter);
        return tRelDates;
    }

    /**
     * Pipeline: person-name variants go into the fuzzy buffer first, then date, file name, text
     * fields, plugin, panorama, orientation and flag tags are joined, punctuation is turned into
     * spaces, tokens are split and deduplicated, fuzzy keys are derived from that token set, and
     * tokens longer than two characters form the returned search text. fuzzySearch is assigned
     * here as a side effect.
     */
    private String createTextAndFuzzySearch() {
        final StringBuilder tKeywordKey = new StringBuilder();
        final StringBuilder tFuzzyBuffer = new StringBuilder();
        createFuzzyPersons(tFuzzyBuffer);
        if (creationDate != null) {                                 //Erzeugungsdatum nach jedem Ändern der Metadaten im TXT-Feld wieder ergänzen.
            final GenDate tGenDate = new GenDate();
            tGenDate.setTime(creationDate);
            final String tMonth3 = PicApportUtil.getMonth3(tGenDate.get(Calendar.MONTH));
            // Adds both the month token alone and the month joined with the zero-filled day, so a
            // photo from the 7th of month M gives "M M07 ".
            tKeywordKey.append(tMonth3).append(' ')
                    .append(tMonth3)
                    .append(StringUtil.createFixedLengthString("" + tGenDate.get(Calendar.DAY_OF_MONTH), 2, true, '0')).append(' ');
        }
        // The path is always included and its separators are normalized to spaces later, so
        // "photos/summer/img_01.jpg" yields tokens photos, summer, img, 01 and jpg.
        tKeywordKey.append(fileName);
        if (title != null) tKeywordKey.append(' ').append(title);
        if (keywords != null) tKeywordKey.append(' ').append(keywords);
        if (persons != null) tKeywordKey.append(' ').append(persons);
        if (software != null) tKeywordKey.append(' ').append(software);
        if (make != null) tKeywordKey.append(' ').append(make);
        if (model != null) tKeywordKey.append(' ').append(model);
        if (lens != null) tKeywordKey.append(' ').append(lens);
        if (description != null) tKeywordKey.append(' ').append(description);

        if (pluginKeys != null) {
            tKeywordKey.append(' ').append(pluginKeys);
        }
        // Only the presence of a projection type matters here; its value is not added, only the
        // configured panorama tags.
        if (projectionType != null) {
            tKeywordKey.append(' ').append(PicApportProperties.getInstance().getPan360Tags());

        }
        // width and height are unboxed here, so both must be non-null; 4000 by 3000 adds
        // "$landscape", 3000 by 4000 "$portrait", equal sides "$square".
        tKeywordKey.append(' ').append(width > height ? "$landscape" : width < height ? "$portrait" : "$square");

        addMetadataFlagsKeywords(tKeywordKey);

        // Each character in SEARCH_NORMALIZE_SRC becomes a space, then the text is split on single
        // whitespace characters, so runs of spaces produce empty strings that the length check
        // below removes.
        final String[] tStrings = StringUtil.substString(tKeywordKey.toString().toCharArray(), SEARCH_NORMALIZE_SRC, SEARCH_NORMALIZE_DEST, true).split("\\s");   // Keywords zerlegen

        final HashSet<String> tSet = new HashSet<>();
        // Exactly one file-type tag is added: "$jpg" for plain images, or "$" plus the substitute
        // without its first character.
        if (substitute != null) tSet.add("$" + substitute.substring(1));
        else tSet.add("$jpg");
        for (String tKey : tStrings) {
            // Two-character tokens such as "01" enter the set and can produce fuzzy keys, but the
            // output loop below leaves them out of the text.
            if (tKey.length() > 1){
                tSet.add(tKey);
            }
        }

        // Must run after the set is complete, because fuzzy keys are derived from every collected
        // token.
        createFuzzySearch(tFuzzyBuffer,tSet);

        boolean tFirstToken = true;
        final StringBuilder tKeywordBuffer = new StringBuilder();
        for (String tToken : tSet) {
            // HashSet iteration order is unspecified, so the order of tokens in the result can
            // differ between runs for the same photo.
            if (tToken.length() > 2) {
                if (!tFirstToken) tKeywordBuffer.append(" ");
                else tFirstToken = false;
                tKeywordBuffer.append(tToken);
            }
        }
        // Each fuzzy entry is added with a leading space, so the first character is dropped; a
        // buffer holding at most one character yields "".
        fuzzySearch = tFuzzyBuffer.length() > 1 ? tFuzzyBuffer.substring(1) : "";
        return PicApportUtil.translateKeyForNls(tKeywordBuffer.toString(), true);
    }

    /**
     * Each set bit appends one tag; metaflags 0x12 has bits 2 and 0x10 set and appends " $notitle
     * $noperson".
     */
    private void addMetadataFlagsKeywords(final StringBuilder tKeywordKey) {
        if ((metaflags & 1) != 0) {
            tKeywordKey.append(' ').append("$nodate");
        }
        if ((metaflags & 2) != 0) {
            tKeywordKey.append(' ').append("$notitle");
        }
        if ((metaflags & 4) != 0) {
            tKeywordKey.append(' ').append("$nodesc");
        }
        if ((metaflags & 8) != 0) {
            tKeywordKey.append(' ').append("$nokeyword");
        }
        if ((metaflags & 0x10) != 0) {
            tKeywordKey.append(' ').append("$noperson");
        }
    }

    /**
     * Uses the same normalization as the search text, keeps tokens longer than two characters and
     * sorts them through a TreeSet; "sea, blue-sky" gives [blue, sea, sky], and null keywords give
     * an empty array.
     */
    public JSONArray getKeywordsForSearch() {
        final JSONArray tArr = new JSONArray();
        if(null!=keywords) {

            final String[] tStrings = StringUtil.substString(getKeywords().toCharArray(), SEARCH_NORMALIZE_SRC, SEARCH_NORMALIZE_DEST, true).split("\\s");   // Keywords zerlegen

            final TreeSet<String> tKeySet = new TreeSet<>();
            for (String tToken : tStrings) {
                if (tToken.length()>2) {
                    tKeySet.add(tToken);
                }
            }

            for (String tToken : tKeySet) {
                tArr.put(tToken);
            }
        }
        return tArr;
    }

    /**
     * Nothing is added unless a thesaurus or phonetic search is enabled; for each token the
     * thesaurus lookup runs before the phonetic entry, and one synonyms set is shared across all
     * tokens of the photo.
     */
    private void createFuzzySearch(final StringBuilder pBuffer, final HashSet<String> pSet) {
        final FuzzySearchManager tFuzzySearchManager = FuzzySearchManager.getInstance();
        final boolean tHasThesaurus = tFuzzySearchManager.hasThesaurus();
        final boolean tHasPhoneticSearch = tFuzzySearchManager.hasPhoneticSearch();
        if(tHasThesaurus||tHasPhoneticSearch) {
            final HashSet<String> tSynonyms = new HashSet<>();
            for (String tToken : pSet) {
                if(tHasThesaurus) {
                    tFuzzySearchManager.checkForThesaurusEntry(pBuffer, tToken, tSynonyms);
                }
                if(tHasPhoneticSearch) {
                    tFuzzySearchManager.createPhoneticEntry(pBuffer, tToken, tSynonyms);
                }
            }
        }
    }

    /**
     * Parallel to SEARCH_NORMALIZE_DEST: the character at index i is replaced by the one at the
     * same index, so both arrays must keep the same length, currently 19 each, all mapping to a
     * space.
     */
    private static final char[][] SEARCH_NORMALIZE_SRC = {{'/'}, {'\\'}, {';'}, {','}, {'.'}, {':'}, {'-'}, {'_'}, {'\''}, {'"'}, {'='}, {'%'}, {'&'}, {'('}, {')'}, {'{'}, {'}'}, {'['}, {']'}};
    private static final char[][] SEARCH_NORMALIZE_DEST = {{' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}, {' '}};

    /**
     * Only names made of two or more words are expanded: "Jane Doe" adds "JaneDoe" and "DoeJane",
     * each passed through translateKeyForNls, plus a phonetic entry for each when phonetic search
     * is enabled. Single-word names add nothing here, since they already appear as tokens in the
     * search text.
     */
    private void createFuzzyPersons(final StringBuilder pBuffer) {

        for (String tPersonName : getPersonsAsList()) {  // Alle Personennamen durchgehen und Suchtext erweitern
            final String[] tOrigToken = tPersonName.split("\\s+");  // Bei mehreren Whitespaces sind sonst Leerstrings enthalten

            int tCount = 0;
            String tOrigString = "";
            String tReverseString = "";
            for (String tToken : tOrigToken) {
                if(tToken.length()>0) {  // Vorsichtshalber weitere evtl. entstandene Leerstrings ignorieren
                    tCount++;
                    tOrigString = tOrigString + tToken;
                    tReverseString = tToken + tReverseString;
                }
            }
            if (tCount>1) {
                pBuffer.append(" ").append(PicApportUtil.translateKeyForNls(tOrigString, true));
                addPhoneticWord(pBuffer, tOrigString);
                pBuffer.append(" ").append(PicApportUtil.translateKeyForNls(tReverseString, true));
                addPhoneticWord(pBuffer, tReverseString);
            }
        }
    }

    /**
     * Uses the two-argument createPhoneticEntry, which takes no synonyms set, unlike the call in
     * createFuzzySearch.
     */
    private final void addPhoneticWord(final StringBuilder pBuffer, final String pWord) {
        final FuzzySearchManager tFuzzySearchManager = FuzzySearchManager.getInstance();
        if(tFuzzySearchManager.hasPhoneticSearch()) {
            tFuzzySearchManager.createPhoneticEntry(pBuffer, pWord);
        }
    }

    /**
     * Thumbnail size, mode, quality and scale method all come from PicApportProperties; on failure
     * the error is logged, thumb stays null and hasThumb returns false.
     */
    private void loadThumb(final IccImageMetaData pMetaData) {
        try {
            final PicApportProperties tProps = PicApportProperties.getInstance();
            final CcJpegUtils ju = CcJpegUtils.getInstance();
            thumb = ju.getThumbImage(pMetaData, tProps.getThumbHeight(), tProps.getThumbMode(), tProps.getFotoThumbQuality(), tProps.getFotoJpgScaleMethod(), false, false);

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("Photo.loadThumb", e);
            }
        }
    }

    public boolean hasThumb() {
        return thumb != null;
    }

    /**
     * Writes one Photo element indented by two spaces, with filename, thumb flag and both dates as
     * attributes, followed by one four-space-indented child element per non-null field. Both date
     * attributes are formatted through the getters above.
     */
    @SuppressWarnings("unused")
    public void toXml(final PrintWriter pWriter) throws IllegalArgumentException, IOException {

        pWriter.print("  ");
        // Paired with the call near the end that passes false for the same tag name; every child
        // element is written between the two.
        XMLUtil.generateXMLTag(pWriter, "Photo", new XMLUtil.Attribut[]{
                new XMLUtil.Attribut("filename", getFilePathName()),
                new XMLUtil.Attribut("has-thumb", hasThumb() ? "true" : "false"),
                new XMLUtil.Attribut("date-created", getCreationDateAsString()),
                new XMLUtil.Attribut("date-imported", getImportedDateAsString())}, true);
        pWriter.println();

        printXmlElement(pWriter, "title", title);
        printXmlElement(pWriter, "rating", rating != null ? rating.toString() : null);
        printXmlElement(pWriter, "likes", likes != null ? likes.toString() : null);
        printXmlElement(pWriter, "keywords", keywords);
        printXmlElement(pWriter, "persons", persons);
        printXmlElement(pWriter, "software", software);
        printXmlElement(pWriter, "make", make);
        printXmlElement(pWriter, "model", model);
        printXmlElement(pWriter, "exposure-time", exposureTime);
        printXmlElement(pWriter, "iso-speed", isoSpeed);
        printXmlElement(pWriter, "focal-length", focalLength);
        printXmlElement(pWriter, "aperture-value", apertureValue);
        printXmlElement(pWriter, "width", width != null ? width.toString() : null);
        printXmlElement(pWriter, "height", height != null ? height.toString() : null);
        printXmlElement(pWriter, "text-search", textSearch);
        printXmlElement(pWriter, "lens", lens);
        printXmlElement(pWriter, "description", description);
        printXmlElement(pWriter, "fingerprint", fingerprint);
        // Coordinates are written only when both exist, so a reader never sees one without the
        // other.
        if (hasGeoCoordinates()) {
            printXmlElement(pWriter, "latitude", latitude.toString());
            printXmlElement(pWriter, "longitude", longitude.toString());
        }
        printXmlElement(pWriter, "photoID", photoID);
        printXmlElement(pWriter, "substitute", substitute);
        printXmlElement(pWriter, "projectionType", projectionType);
        printXmlElement(pWriter, "fuzzy-search", fuzzySearch);

        pWriter.print("  ");
        XMLUtil.generateXMLTag(pWriter, "Photo", false);
        pWriter.println();

    }

    private void printXmlElement(final PrintWriter pWriter, final String pTagname, final String pText) throws IllegalArgumentException, IOException {
        if (pText != null) {
            pWriter.print("    ");
            XMLUtil.generateXML(pWriter, pTagname, pText);
            pWriter.println();
        }
    }

    /**
     * Returns two to four display lines: title, file name and date; camera settings with the pixel
     * size; then persons and keywords when present. With model "X", focal length "50mm", ISO "200"
     * and a size of 4000 by 3000, the second line is "X, 50mm, ISO200, 4000x3000".
     */
    public List<String> getMetadataLines() {
        final List<String> tLines = new ArrayList<>();

        final StringBuffer tLine1 = new StringBuffer();
        if (title != null) {
            tLine1.append(title).append(" ");
        }
        tLine1.append("(").append(getFileName()).append(") ").append(getCreationDateAsString());
        tLines.add(tLine1.toString());

        final StringBuffer tLine2 = new StringBuffer();
        if (model != null) {
            tLine2.append(getModel()).append(", ");
        }
        if (focalLength != null) {
            tLine2.append(getFocalLength()).append(", ");
        }
        if (apertureValue != null) {
            tLine2.append(getApertureValue()).append(", ");
        }
        if (exposureTime != null) {
            tLine2.append(getExposureTime()).append(", ");
        }
        if (isoSpeed != null) {
            tLine2.append("ISO").append(getIsoSpeed()).append(", ");
        }
        // Width and height go through StringBuffer.append(Object), so a missing size shows as
        // "nullxnull" rather than failing.
        tLine2.append(getWidth()).append("x").append(getHeight());
        tLines.add(tLine2.toString());

        if (persons != null) {
            tLines.add(getPersons());
        }
        if (keywords != null) {
            tLines.add(getKeywords());
        }
        return tLines;
    }

    /**
     * Clamps the stored rating to 0..5: 7 gives 5, -1 gives 0, and null gives 0.
     */
    public int getNormalizedRating() {
        if (rating != null) return Math.max(0, Math.min(5, rating));
        else return 0;
    }

    /**
     * Negative or null likes count as 0; there is no upper limit.
     */
    public int getNormalizedLikes() {
        if (likes != null) return Math.max(0, likes);
        else return 0;
    }

    /**
     * Fills the given object and returns it, leaving out null or blank strings, null numbers and
     * empty lists; rating and likes are always present in normalized form. fuzzySearch is not
     * included, and coordinates are written as strings.
     */
    public JSONObject toJSON(final JSONObject pJSONObject) throws JSONException {
        addJSONAttrib(pJSONObject, "fileName", fileName);
        addJSONAttrib(pJSONObject, "lastUpdate", getJSONDate(lastUpdate));
        addJSONAttrib(pJSONObject, "creationDate", getJSONDate(creationDate));
        addJSONAttrib(pJSONObject, "creationYear", creationYear);
        addJSONAttrib(pJSONObject, "title", title);
        // The int result is boxed to Integer to reach the Integer overload, which never skips a
        // non-null value, so rating is always present.
        addJSONAttrib(pJSONObject, "rating", getNormalizedRating());
        addJSONList(pJSONObject, "tags", keywords);
        addJSONList(pJSONObject, "persons", persons);
        addJSONAttrib(pJSONObject, "software", software);
        addJSONAttrib(pJSONObject, "make", make);
        addJSONAttrib(pJSONObject, "model", model);
        addJSONAttrib(pJSONObject, "exposureTime", exposureTime);
        addJSONAttrib(pJSONObject, "isoSpeed", isoSpeed);
        addJSONAttrib(pJSONObject, "focalLength", focalLength);
        addJSONAttrib(pJSONObject, "apertureValue", apertureValue);
        addJSONAttrib(pJSONObject, "textSearch", textSearch);
        addJSONAttrib(pJSONObject, "width", width);
        addJSONAttrib(pJSONObject, "height", height);
        addJSONAttrib(pJSONObject, "lens", lens);
        addJSONAttrib(pJSONObject, "description", description);
        addJSONAttrib(pJSONObject, "fingerprint", fingerprint);
        addJSONAttrib(pJSONObject, "photoID", photoID);
        addJSONAttrib(pJSONObject, "substitute", substitute);
        addJSONAttrib(pJSONObject, "projectionType", projectionType);
        addJSONAttrib(pJSONObject, "likes", getNormalizedLikes());
        if (hasGeoCoordinates()) {
            addJSONAttrib(pJSONObject, "latitude", latitude.toString());
            addJSONAttrib(pJSONObject, "longitude", longitude.toString());
        }
        return pJSONObject;
    }

    /**
     * Unlike toList, empty middle parts are kept: "a,,b" gives ["a", "", "b"], while "a," gives
     * ["a"] because String.split drops trailing empty strings. No array is added if nothing was
     * produced.
     */
    private void addJSONList(final JSONObject pJSONObject, final String pJSONAttribute, final String pKeywordsOrPersons) throws JSONException {
        final JSONArray tArr = new JSONArray();
        if (pKeywordsOrPersons != null) {
            final String tStr = pKeywordsOrPersons.trim();
            if (tStr.length() > 0) {
                final String[] tParts = tStr.split("[;,]");
                for (String tPart : tParts) {
                    tArr.put(tPart.trim());
                }
            }
        }
        if (tArr.length() > 0) {
            pJSONObject.put(pJSONAttribute, tArr);
        }
    }

    /**
     * Blankness is checked on the trimmed text, but the untrimmed value is stored.
     */
    private void addJSONAttrib(final JSONObject pJSONObject, final String pJSONAttribute, final String pAttribute) throws JSONException {
        if (pAttribute != null && pAttribute.trim().length() > 0) {
            pJSONObject.put(pJSONAttribute, pAttribute);
        }
    }

    private void addJSONAttrib(final JSONObject pJSONObject, final String pJSONAttribute, final Integer pIAttribute) throws JSONException {
        if (pIAttribute != null) {
            pJSONObject.put(pJSONAttribute, pIAttribute);
        }
    }

    /**
     * Returns null for a null date, so the caller's String overload leaves the attribute out.
     */
    private String getJSONDate(final Date pDate) {
        String tDateAsString = null;
        if (pDate != null) {
            tDateAsString = jsonDateformat.get().format(pDate);
        }
        return tDateAsString;
    }

    /**
     * FilenameUtils accepts both '/' and '\' as separators, so "a/b/c.jpg" gives "a/b" on any
     * platform.
     */
    public String getFullPathOfDirectory() {
        return FilenameUtils.getFullPathNoEndSeparator(getFilePathName());
    }

}

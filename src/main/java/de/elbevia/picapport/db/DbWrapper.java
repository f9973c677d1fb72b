/*
 * Wraps one OrientDB document database and carries out the photo library's data work on it: it
 * adds and refreshes photo and directory records from the file system, deletes records whose files
 * are gone, makes missing thumbs, and exports and imports each user's tags as JSON-line files. A
 * search string is split by tokenizeQuery and then evaluated by loadBitSet, which runs one index
 * query per term and combines the resulting bit sets. Each bit is a photo's position in the
 * default photos cluster, so index entries, record id strings and bit positions must all refer to
 * that same cluster. dbservice runs maintenance in a fixed order: directories, then photos and
 * thumbs, then pending tag imports and exports.
 */
package de.elbevia.picapport.db;

import com.adobe.xmp.XMPException;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.intent.OIntentMassiveInsert;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.directoryservices.DirectoryStatistic;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.geo.NearSelector;
import de.elbevia.picapport.geo.WithinRectSelector;
import de.elbevia.picapport.userservices.MarkedPhotos;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Pattern;

import net.essc.util.FileUtil;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;
import net.essc.util.XMLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to wrap ODatabaseDocumentTx
 *
 */
public class DbWrapper implements AutoCloseable {

    /**
     * Localized strings: the status messages, and the alternative spellings of the and, not and or
     * operators that loadBitSet accepts.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    // pattern for year search yyyy-yyyy
    private static final Pattern YEAR_FROM_TO = Pattern.compile("\\d\\d\\d\\d-\\d\\d\\d\\d");
    /**
     * Matches a single-year comparison such as "<2010" or ">=1999"; the optional '=' makes the
     * token one character longer, and loadBitSet uses that to pick both the query and the offset
     * where the digits start.
     */
    private static final Pattern YEAR_GREATER_LESS = Pattern.compile("[<>][=]?\\d\\d\\d\\d");
    /**
     * Exactly four digits, used for a bare year token such as "2015".
     */
    private static final Pattern YEAR_EQUALS = Pattern.compile("\\d\\d\\d\\d");

    // pattern for ++ and -- like search
    private static final Pattern LIKES_GREATER_EQUAL = Pattern.compile("\\+\\+[\\d]{0,9}");
    /**
     * Both like patterns allow at most nine digits after the two sign characters, so the count
     * always fits in an int (at most 999999999); zero digits are allowed too, so "++" or "--"
     * alone also matches.
     */
    private static final Pattern LIKES_LESS = Pattern.compile("--[\\d]{0,9}");

    // DirectorySelectByName: select a directory by its name
    private static final String SELECT_DIRECTORY = "select from Directory where directoryName = ? limit 1";
    
    // PhotoSelectByFileName
    private static final String SELECT_PHOTO = "select from Photo where fileName = ? limit 1";

    // PhotoSelectByFingerprint
    private static final String SELECT_PHOTO_BY_FINGERPRINT = "select from Photo where fingerprint = ? limit 1";

     // Photo-Count all photos without thumb
    private static final String SELECT_PHOTO_NO_THUMB = "select count(*) from Photo where thumb is null";

    // all created indexes in database
    private static final String SELECT_INDEX_META_DATA = "select expand(indexes) from metadata:indexmanager" ;

    // query strings to get different fields from OrientDB-indexes
    private static final String SELECT_INDEX_FULL_TEXT = "select from index:idxtextSearch where key = ?";
    /**
     * Searched with a thesaurus key or phonetic code instead of the typed word; its hits are ORed
     * into the full-text hits.
     */
    private static final String SELECT_INDEX_FUZZY_SEARCH = "select from index:idxfuzzySearch where key = ?";
    private static final String SELECT_INDEX_TAGS = "select from index:idxkeywords where key = ?";
    private static final String SELECT_INDEX_TITLE = "select from index:idxtitle where key = ?";
    private static final String SELECT_INDEX_PERSON = "select from index:idxpersons where key = ?";
    private static final String SELECT_INDEX_ALL = "select from index:idxfileName";
    /**
     * These index queries return index entries, not Photo records; getDocId turns each entry back
     * into the photo's cluster position.
     */
    private static final String SELECT_INDEX_FILE_NAME = "select from index:idxfileName where key = ?";
    /**
     * A rating of 1 to 5 uses this query and so also matches higher ratings, while rating 0 uses
     * the equality query below and finds only photos rated exactly 0.
     */
    private static final String SELECT_INDEX_RATING_GREATER = "select from index:idxrating where key >= ?";
    private static final String SELECT_INDEX_RATING_EQUALS = "select from index:idxrating where key = ?";
    
    /**
     * Used by dir: and dirall:. The upper bound is the directory prefix plus "z", so names that
     * continue the prefix with a character sorting below 'z', such as a path separator, fall
     * inside the range.
     */
    private static final String SELECT_INDEX_FILE_STARTSWITH = "select from index:idxfileName where key BETWEEN ? AND ?";
    
    /**
     * Year comparisons on the creation year index; the parameter is the year already parsed to an
     * int.
     */
    private static final String SELECT_INDEX_YEAR_GREATER  = "select from index:idxcreationYear where key > ?";
    private static final String SELECT_INDEX_YEAR_GREATER_EQUALS  = "select from index:idxcreationYear where key >= ?";
    private static final String SELECT_INDEX_YEAR_LESS  = "select from index:idxcreationYear where key < ?";
    private static final String SELECT_INDEX_YEAR_LESS_EQUALS  = "select from index:idxcreationYear where key <= ?";
    private static final String SELECT_INDEX_YEAR_EQUALS  = "select from index:idxcreationYear where key = ?";
    private static final String SELECT_INDEX_YEAR_BETWEEN  = "select from index:idxcreationYear where key BETWEEN ? AND ?";

    /**
     * Import date bounds; loadBitSet passes the key as a "yyyy-mm-dd hh:mm:ss" string.
     */
    private static final String SELECT_INDEX_IMPORTED_SINCE = "select from index:idximportDate where key >= ?";
    private static final String SELECT_INDEX_IMPORTED_BEFORE = "select from index:idximportDate where key < ?";

    /**
     * "++n" finds photos with at least n likes, and "--n" finds those with fewer than n.
     */
    private static final String SELECT_INDEX_LIKES_GREATER_EQUAL = "select from index:idxlikes where key >= ?";
    private static final String SELECT_INDEX_LIKES_LESS = "select from index:idxlikes where key < ?";

    /**
     * The spatial queries take no bound parameter: loadBitSet appends a literal coordinate list
     * built from the selector, and the rows returned are Photo records themselves.
     */
    private static final String SELECT_INDEX_NEAR_LOCATION = "select from Photo where [latitude,longitude,$spatial] NEAR ";
    private static final String SELECT_INDEX_WITHIN_LOCATION = "select from Photo where [latitude,longitude] WITHIN ";

    /**
     * Lookup by photo id, used to detect duplicate ids on insert and as a fallback during tag
     * import.
     */
    private static final String SELECT_INDEX_PHOTOS_BY_PHOTO_ID = "select from index:idxphotoId where key = ?";

    // statements for usertags queries
    // user@usertags
    private static final String SELECT_USERTAGS_BY_USER = "select from index:idxtagsUser where key = ?";
    // @usertags
    private static final String SELECT_USERTAGS_BY_ALLUSER = "select from index:idxtags where key = ?";

    /**
     * These Usertags statements take a photo's record id string, such as "#12:345", as the lPhoto
     * value.
     */
    protected static final String SELECT_USERTAGS_NUM_LIKES ="select count(*) from Usertags where lPhoto = ? and rating > 0";
    protected static final String SELECT_USERTAGS_FOR_PHOTO = "select from Usertags where lPhoto = ?";
    protected static final String DELETE_USERTAGS_FOR_PHOTO ="delete from Usertags where lPhoto = '";
    protected static final String SELECT_USERTAGS_IS_TAGGED_BY = "select from index:idxUtUserPhoto where key = [?, ?]";
    protected static final String SELECT_USERTAGS_IS_LIKED_BY = "select from index:idxUtLike where key = [?, ?, ?]";
    /**
     * Composite key of a user id and rating 1, which selects the records of photos that user
     * likes.
     */
    protected static final String SELECT_USERTAGS_IS_LIKED_BY_USER ="select from index:idxUtRating where key = [?, 1]";
    /**
     * A key holding only the user id matches every composite entry for that user, so all of the
     * user's Usertags records are returned.
     */
    private static final String SELECT_USERTAGS_RECORDS_BY_USER ="select from index:idxUtUserPhoto where key = [?]";
    // option keys for query-options, start with key:
    private static final String OPTION_SORT = "sort:";
    /**
     * Query options: for "sort:" the whole lowercased token goes to QueryResult, and
     * "limitresult:n" sets the result limit. A bare "limitresult:" fails the length test and is
     * searched as an ordinary word.
     */
    private static final String OPTION_LIMIT = "limitresult:";

    /**
     * Set to null by close; after that, methods that use it can no longer be called.
     */
    private ODatabaseDocumentTx database;
    /**
     * Update countdown: testForReopenAfterUpdate decrements it, and forceReopen sets it back to
     * the configured value.
     */
    private int maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();
    /**
     * Scratch value written by deleteAllUserTagsForUser and exportUserTagToFile: the cluster
     * position of the photo referenced by the Usertags record being processed.
     */
    private int id;
    /**
     * Scratch photo document set by exportUserTagToFile for each exported line; local variables of
     * the same name in other methods shadow it.
     */
    private ODocument photoDoc;
    private ODocument photoDocument;

    /**
     * Constructor of DbWrapper
     * @param database the OrientDB instance
     */
    protected DbWrapper(ODatabaseDocumentTx database) {
        // The handle belongs to this wrapper from here on, and close releases it.
        this.database = database;
    }

    @Override
    protected void finalize() throws Throwable {
        // Calling close here does no harm after an explicit close, because close returns at once
        // when the field is already null.
        close();
        super.finalize();
    }

    /**
     * Close the OrientDB database. After close operation database can´t be used again.
     */
    @Override
    public void close() {
        if (database != null) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpDebugMessage("DbWrapper.closed");
            }
            // The field is cleared before the handle is closed, so a second call, including the
            // one from finalize, finds null and does not close the handle twice.
            ODatabaseDocumentTx tmpDatabase=database;
            database=null;
            tmpDatabase.close();
        }
    }

    /**
     * decrements the internal counter for force reopen. If counter reaches 0
     * reopen database is forced
     *
     * @see forceReopen()
     *
     */
    public void testForReopenAfterUpdate() {
        // Post-decrement, so the test sees the old value. With a configured value of 3 the calls
        // see 3, 2, 1 and 0, and only the fourth call resets the counter.
        if (maxUpdatesBeforeReopen-- < 1) {
            forceReopen();
        }
    }

    /**
     * resets the internal counter for force reopen
     */
    public void forceReopen() {
        // Only the counter is reset here; the database handle is left as it is.
        maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();
    }

    /**
     * get number of photos inside PicApport
     *
     * @return number of photos inside photoDB
     */
    public long getPhotoCount() {
        // Counts every record of the Photo class, found through the schema.
        return database.countClass(database.getMetadata().getSchema().getClass(Photo.CLASSNAME_PHOTO).getName());
    }

    /**
     * get number of directories inside picApportDB
     *
     * @return number of directories inside photoDB
     */
    public long getDirectoryCount() {
        return database.countClass(database.getMetadata().getSchema().getClass(Directory.CLASSNAME_DIRECTORY).getName());
    }

    /**
     * Counts every record of the Usertags class.
     */
    public long getUsertagsCount() {
        return database.countClass(database.getMetadata().getSchema().getClass(Usertags.CLASSNAME_USERTAGS).getName());
    }

    /**
     * Counts the entries of the named index through an aliased count(*), read back as the "size"
     * field of the single result row; indexName is concatenated into the SQL text.
     */
    public long getIndexCount(String indexName) {
        String sql = "select count(*) as size from index:" + indexName;
        return ((Long) ((ODocument) database.query(new OSQLSynchQuery<ODocument>(sql)).get(0)).field("size")).longValue();
    }

    public void dumpStatistic() {
        // Binds this handle to the calling thread before any query, because OrientDB keeps the
        // active database per thread.
        database.activateOnCurrentThread();
        GenLog.dumpFormattedMessage("DB-Info Num-Directorys: " + getDirectoryCount());
        GenLog.dumpFormattedMessage("DB-Info Num-Photos: " + getPhotoCount());
        GenLog.dumpFormattedMessage("DB-Info Num-Usertags: " + getUsertagsCount());
        GenLog.dumpFormattedMessage("DB-Info Num-Indexes: " + database.countClusterElements("index"));
        GenLog.dumpFormattedMessage("DB-Info Num-NoThumbs: " + getNoThumbCount());

        // The field names and values of the dictionary's metadata record are read as two parallel
        // arrays, so index i pairs a key with its value.
        String[] keys = ((ODocument) database.getDictionary().get("picapport").getRecord()).fieldNames();
        Object[] values = ((ODocument) database.getDictionary().get("picapport").getRecord()).fieldValues();
        for (int i = 0; i < keys.length; i++) {
            GenLog.dumpFormattedMessage("DB-Info Meta: " + keys[i] + "=" + values[i]);
        }

        // Logs each cluster's logical name, its id and the physical name the storage reports for
        // that id.
        for (String clusterName : database.getClusterNames()) {
            GenLog.dumpFormattedMessage("DB-Info Cluster: " + clusterName + " id=" + database.getClusterIdByName(clusterName)
                    + " pysical=" + database.getStorage().getPhysicalClusterNameById(database.getClusterIdByName(clusterName)));
        }

        OSchema schema = database.getMetadata().getSchema();
        OClass clazz = schema.getClass(Photo.CLASSNAME_PHOTO);
        GenLog.dumpFormattedMessage("DB-Info Class: "+Photo.CLASSNAME_PHOTO
                + " ids="+ Arrays.toString(clazz.getClusterIds()));
        clazz = schema.getClass(Directory.CLASSNAME_DIRECTORY);
        GenLog.dumpFormattedMessage("DB-Info Class: "+Directory.CLASSNAME_DIRECTORY
                + " ids="+ Arrays.toString(clazz.getClusterIds()));

        // Logs every index from the index manager with its entry count; the full index metadata is
        // logged only at trace level 4.
        List<ODocument> docs = database.query(new OSQLSynchQuery<ODocument>(SELECT_INDEX_META_DATA));
        for (ODocument doc : docs) {
            GenLog.dumpFormattedMessage("DB-Info Index: " + doc.field("name") + " entrys=" + getIndexCount(doc.field("name").toString()));
            if(GenLog.isTracelevel(4)){
                GenLog.dumpFormattedMessage("         Meta: " + doc.toString());
            }
        }
        GenLog.dumpFormattedMessage("DB-Info OK");
    }

    /**
     * Declares OrientDB's massive-insert intent for the bulk inserts that follow on this handle.
     */
    public void setMassiveInserts() {
        database.declareIntent(new OIntentMassiveInsert());
    }

    /**
     * Tests if a photo must be updated by comparing lastModified Attribute of database
     * and file. If the last update time is not stored, the photo must be updated.
     *
     * @param photoFile photo to test
     * @return true if database  must be updated, false otherwise
     * @throws Exception on error in comparing
     */
    public boolean photoMustBeUpdated(PhotoInFileSystem photoFile) throws Exception {
        // Directories are rejected here; directoryMustBeUpdated handles them.
        if (photoFile.getOriginalFile().isDirectory()) {
            throw new IllegalArgumentException("File must not be a directory");
        }
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
        // The photo is looked up by the path form stored in the database, not by the raw file
        // path.
        List<ODocument> result = database.command(query).execute(photoFile.getPathNameForDB());
        if(!result.isEmpty()){
            // Any difference between the stored date's milliseconds and the file's modification
            // time, earlier or later, marks the photo as changed.
            return ((Date)result.get(0).field(Field.PHOTO_LAST_UPDATE.getName())).getTime()!=photoFile.getLastModified();
        }
        return true;
    }
    
    /**
     * Updates or inserts a photo into database depending on value in field lastUpdate of Photo class
     * @param photoFile the photo to update/insert
     * @throws Exception if photo can't be saved
     */
    public void updatePhoto(PhotoInFileSystem photoFile) throws Exception {
        updatePhoto(photoFile,false);
    }
    
    /**
     * Updates or inserts a photo into database depending on value in field lastUpdate of Photo class.
     * 
     * @param photoFile the photo to update/insert
     * @param createCache true to create the jpeg cache
     * @throws Exception if photo can't be saved
     */
    public void updatePhoto(PhotoInFileSystem photoFile,boolean createCache) throws Exception {
        // The jpeg cache is built only when the caller asks for it and the cache setting equals 2,
        // and it is built before the database record is touched.
        if(createCache&&(PicApportProperties.getInstance().getFotoJpgUseCache()==2)){
            PicApportFilePhotoCache.getInstance().createCache(photoFile);
        }
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
        List<ODocument> result = database.command(query).execute(photoFile.getPathNameForDB());
        // No record for this path means a new photo; otherwise the existing document is
        // overwritten in place from the file's data.
        if (result.isEmpty()) {
            insertPhoto(photoFile);
        } else {
            PicApportStatus.getInstance().updateUpdateFotos();
            ODocument document = result.get(0);
            new Photo(photoFile).saveToDocument(database,document,false);
            if(GenLog.isTracelevel(4)){
                GenLog.dumpDebugMessage("DbWrapper.updatePhoto: "+photoFile.getPathNameForDB());
            }
        }
    }

    /**
     * inserts a new photo into PicApport.
     *
     * @param photoFile the PhotoInFileSystem object to insert
     * @return the new Photo object inside PicApport
     */
    public Photo insertPhoto(PhotoInFileSystem photoFile) {
        if(GenLog.isTracelevel(4)){
            GenLog.dumpDebugMessage("DbWrapper.insertPhoto: "+photoFile.getPathNameForDB());
        }
        PicApportStatus.getInstance().updateInsertFotos();
        Photo photo = new Photo(photoFile);
        String oldPhotoId=null;
        String newPhotoId=null;
        // A photo id read from the file that already belongs to another record is replaced by a
        // new unique id, and after the insert the user tags of the record holding the old id are
        // cloned to the new one.
        if(null!=photo.getPhotoID()){
            oldPhotoId=photo.getPhotoID();
            if(null!=getPhotosFromIdIndex(oldPhotoId)){
                // Photo for photoID exists
                try {
                    // If creating the id throws, newPhotoId stays null, the photo gets a null id,
                    // and no tags are cloned.
                    newPhotoId=photoFile.createUniquePhotoID();
                    if(GenLog.isTracelevel(4)){
                        GenLog.dumpDebugMessage("DbWrapper.insertPhoto: photoId:"+oldPhotoId+" already exists for "+photoFile.getPathNameForDB());
                    }
                } catch (Exception ignore) {
                    GenLog.dumpException(ignore);
                }
                photo.setPhotoID(newPhotoId);
            }
        }else if(PicApportProperties.getInstance().getRobotAlwaysCreateId()){
            try {
                newPhotoId=photoFile.createUniquePhotoID();
                if( GenLog.isTracelevel(4)){
                    GenLog.dumpDebugMessage("DbWrapper.insertPhoto: photoId "+newPhotoId+" created for "+photoFile.getPathNameForDB());
                }
            } catch (Exception ignore) {
                GenLog.dumpException(ignore);
            }
            photo.setPhotoID(newPhotoId);
        }
        // The insert must come first, because cloneUserTags looks up the new id in the photo id
        // index.
        photo.insert(database);
        // Tags are cloned only when an existing id was replaced, which is when both ids are set; a
        // failure is logged and does not undo the insert.
        if(null!=oldPhotoId&&null!=newPhotoId){
            // Photo has copied id
            try{
                cloneUserTags(oldPhotoId,newPhotoId);
            }catch(Exception ignore){
                GenLog.dumpException(ignore);
            }
        }
        return photo;
    }

    /**
     * photoId is compared with the lPhoto field, so callers pass the photo's record id string, as
     * checkPhotoForRemoval does; errors are logged, not thrown.
     */
    public void deleteUserTags(String photoId){
        try{
            String sqlDelete="delete from Usertags where lPhoto = ?";
            Object result = database.command(new OCommandSQL(sqlDelete)).execute(photoId);
            if(GenLog.isTracelevel(4)){
                GenLog.dumpDebugMessage("DbWrapper.deleteUserTags: "+sqlDelete+" ["+photoId+"] records deleted:"+result);
            }
        }catch(Exception ignore){
            GenLog.dumpException(ignore);
        }
    }

    /**
     * The user's tags are written to the backup file first, so they are saved before every
     * Usertags record of the user is deleted.
     */
    public void deleteUserTagsForUserWithExport(String uid){
        exportUserTagToFile(Usertags.getUtBackupFile(uid,true),uid);
        deleteAllUserTagsForUser(uid);
    }

    /**
     * Collects the user id of every Usertags record on the photo, whatever its rating; the TreeSet
     * drops duplicates and returns the ids sorted.
     */
    public String[] getAllUsersThatLikeThePhoto(int photoNumber){
        TreeSet<String> result = new TreeSet<>();
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_USERTAGS_FOR_PHOTO);
        List<ODocument> docs = database.query(query, createRecIdStringPhoto(photoNumber));
        for (ODocument oDocument : docs) {
           result.add(oDocument.field(Field.USERTAGS_USERID.getName()).toString());
        }
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Both ids must already be in the photo id index, since get(0) is called on each lookup
     * result.
     */
    private void cloneUserTags(String fromPhotoId, String toPhotoId){
        List<ODocument> fromPhoto = getPhotosFromIdIndex(fromPhotoId);
        List<ODocument> toPhoto = getPhotosFromIdIndex(toPhotoId);
        // parseRecId keeps the text from the last '#' and drops one trailing character, so a
        // record text such as "x#12:345}" becomes "#12:345".
        String fromRecIdString=parseRecId(fromPhoto.get(0).getRecord().toString(),1);
        String toRecIdString=parseRecId(toPhoto.get(0).getRecord().toString(),1);

        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_USERTAGS_FOR_PHOTO);
        List<ODocument> result = database.query(query, fromRecIdString);
        UserManager usrManager = UserManager.getInstance();
        for (ODocument oDocument : result) {
            // Each copy gets a reset identity, so save stores it as a new record instead of
            // overwriting the source tag record; it is then pointed at the new photo.
            ODocument newDoc = oDocument.copy();
            newDoc.getIdentity().reset();
            newDoc.field(Field.USERTAGS_LPHOTO.getName(),toRecIdString);
            newDoc.save();
            // The owning user is handed to the user manager so that user's tag file is exported
            // again with the new record.
            usrManager.exportUserTags(newDoc.field(Field.USERTAGS_USERID.getName()).toString());
        }
        // The target photo's like count is recomputed once, after all copies have been saved.
        Usertags.updateLikes(database,toRecIdString);
        if(GenLog.isTracelevel(4)){
            GenLog.dumpDebugMessage("DbWrapper.cloneUserTags: From "+fromPhotoId+"("+fromRecIdString+") "+result.size()+" records to "+toPhotoId+"("+toRecIdString+")");
        }
    }

    /**
     * A new unique id is created and saved only when the document has none; an existing id is
     * returned unchanged.
     */
    public String getOrCreatePhotoId(ODocument photoDocument) throws IOException, XMPException{
        String photoId = photoDocument.field(Field.PHOTO_ID.getName());
        if(null==photoId){
            Photo photo = new Photo(photoDocument);
            photoId = photo.getPhotoInFileSystem().createUniquePhotoID();
            photoDocument.field(Field.PHOTO_ID.getName(),photoId);
            photoDocument.save();
        }
        return photoId;
    }

    /**
     * gets a photo from PicApport. If no photo is inside PicApport the photo will be inserted
     *
     * @param photoFile the file to read Photo for
     * @return the Photo object inside PicApport for the file
     * @throws Exception if insertion fails
     */
    public Photo getPhoto(File photoFile) throws Exception {
        // Looks the photo up by its absolute path. A missing record is inserted only if the file
        // exists; otherwise null is returned.
        ODocument photoDocument = getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(photoFile));
        Photo result = null;
        if (photoDocument != null) {
            return new Photo(photoDocument);
        }
        if(photoFile.exists()){
            result = insertPhoto(new PhotoInFileSystem(photoFile));
        }
        return result;
    }
    
    /**
     * Checks if a document with the given fingerprint exists.
     * @param fingerprint fingerprint of the photo to check.
     * @return true if a document with the fingerprint exists
     * @throws Exception on error of query.
     */
    public boolean doesFingerprintExist(String fingerprint) throws Exception {
        // A null fingerprint is rejected at once instead of being sent to the query as a
        // parameter.
        if(fingerprint==null){
            throw new NullPointerException("fingerprint");
        }
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO_BY_FINGERPRINT);
        List<ODocument> result = database.command(query).execute(fingerprint);
        return result.size()>0;
    }

    /**
     * gets Photo-Object of provided ODocument. It's not tested if document
     * really contains a photo.
     *
     * @param photoDocument ODocument with valid content of a photo
     * @return the photo of the document
     */
    public Photo getPhoto(ODocument photoDocument) {
        return new Photo(photoDocument);
    }

    /**
     * Returns the first matching record, or null when there is none; the query itself is limited
     * to one row.
     */
    public final ODocument getPhotoDocumentByFileName(String fileName){
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
        List<ODocument> result = database.command(query).execute(fileName);
        return result.size()>0?result.get(0):null;
    }

    /**
     * Returns the first index entry, not the Photo record; getDocId turns it into a cluster
     * position.
     */
    private ODocument getPhotoFileIndex(String fileName){
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_FILE_NAME);
        List<ODocument> result = database.command(query).execute(fileName);
        return result.size()>0?result.get(0):null;
    }

    /**
     * Returns null instead of an empty list, and callers test for that null.
     */
    private List<ODocument> getPhotosFromFileIndex(String fileName){
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_FILE_NAME);
        List<ODocument> result = database.command(query).execute(fileName);
        return result.size()>0?result:null;
    }

    /**
     * Photo numbers are positions in the default photos cluster, the same numbers used as bit
     * positions in query results; the cluster id is resolved by name on each call.
     */
    public final ODocument getPhotoDocument(int photoNumber) {
        int photoClusterId=database.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
        ORecordId lPhoto = new ORecordId(photoClusterId,photoNumber);
        return database.load(lPhoto);
    }

    /**
     * For cluster id 12 and photo number 345 this gives "#12:345", the form used for lPhoto in the
     * Usertags queries.
     */
    public final String createRecIdStringPhoto(int photoNumber) {
        int photoClusterId=database.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
        return "#"+photoClusterId+":"+photoNumber;
    }

    /**
     * Returns null when no photo has the id and a list otherwise; insertPhoto relies on the null
     * to tell that an id is free.
     */
    private List<ODocument> getPhotosFromIdIndex(String photoID){
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_PHOTOS_BY_PHOTO_ID);
        List<ODocument> result = database.command(query).execute(photoID);
        return result.size()>0?result:null;
    }

    /**
     * Usertags numbers are positions in the default usertags cluster, as produced by getDocId on
     * Usertags index entries.
     */
    public final ODocument getUsertagsDocument(int usertagNumber) {
        int usertagClusterId=database.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_USERTAGS);
        ORecordId lUsertags = new ORecordId(usertagClusterId,usertagNumber);
        return database.load(lUsertags);
    }

    /**
     * The record is found by the photo's file path, and the thumb bytes are saved into it
     * directly.
     */
    public void updateThumb(Photo photo,byte[] thumb){
        ODocument document = getPhotoDocumentByFileName(photo.getFilePathName());
        document.field(Field.PHOTO_THUMB.getName(),thumb);
        document.save();
    }

    /**
     * Tests if a directory must be updated by comparing lastModified Attribute of database
     * and file. If the last update time is not stored, the directory must be updated.
     *
     * @param directory directory to test
     * @return true if database  must be updated, false otherwise
     * @throws Exception on error in comparing
     */
    public boolean directoryMustBeUpdated(File directory) throws Exception {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("File must be a directory");
        }
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
        // Directory records are keyed by absolute path.
        List<ODocument> result = database.command(query).execute(PicApportUtil.getAbsolutePath(directory));
        if(!result.isEmpty()){
            return ((Date)result.get(0).field(Field.DIRECTORY_LAST_UPDATE.getName())).getTime()!=directory.lastModified();
        }
        return true;
    }

    /**
     * Runs the search without a user session, so no role filter, global filter or marked photos
     * apply.
     */
    public QueryResult executeQuery(String query){
        return executeQuery(query, null);
    }
    /**
     * Execute a query at the database.
     * @param query the query string
     * @param uSession the session of the user or null
     * @return the query result with the found photos.
     */
    public QueryResult executeQuery(String query, UserSession uSession){
        long start=0;
        if(GenLog.isTracelevel(3)){
            start=System.currentTimeMillis();
        }
        // The set of matching photo numbers is built first; loadPhotos then reads the records,
        // using the session's marked photos and user id when a session is present.
        QueryResult result=loadBitSet(tokenizeQuery(query),uSession);
        if(GenLog.isTracelevel(3)){
            GenLog.dumpInfoMessage("DbWrapper.executeQuery.loadBitSet in "+(System.currentTimeMillis()-start)+" millis.");
            start=System.currentTimeMillis();
        }

        result.loadPhotos(database,uSession!=null?uSession.getMarkedPhotos():null,uSession!=null?uSession.getUid():null);
        if(GenLog.isTracelevel(3)){
            GenLog.dumpInfoMessage("DbWrapper.executeQuery.loadPhotos ["+query+"] numLoaded:"+result.getNumPhotosFound()+" in "+(System.currentTimeMillis()-start)+" millis.");
        }
        return result;
    }

    /**
     * Evaluates the tokens from left to right. Each search term yields a bit set that is joined to
     * the running result with nextOp; an operator token sets nextOp, and every term resets it to
     * AND. For "a or (b c)" the bits of a are pushed with OR, b and c are ANDed inside the group,
     * and the pop joins the saved bits to that group result with the saved operator.
     */
    protected QueryResult loadBitSet(String[] tokens,UserSession uSession){
        QueryResult result = new QueryResult();
        String uid=null;
        if(uSession!=null){
            // operations for logged on user
            uid=uSession.getUid();
        }
        Stack<BitSetOperator> bitSetOpStack = new Stack<>();
        BitSetOperator.Operator nextOp=BitSetOperator.Operator.AND;
        for (String token : tokens) {
            
            String t = token.trim();
            if(t.length()==0){
                continue;
            }
            // "@" on its own stands for the logged-in user's own tags, as if "@uid" had been
            // typed; without a session it stays "@".
            if("@".equals(t)&&(uid!=null)){
                // To provide @-query as single token
                t="@"+uid;
            }
            // Matching is case-insensitive on lc, while t keeps the original case for directory
            // paths and geo arguments.
            String lc = t.toLowerCase();
            if (lc.startsWith(OPTION_SORT)) {
                result.setSortByString(lc);
            } else if (lc.startsWith(OPTION_LIMIT) && lc.length() > OPTION_LIMIT.length()) {
                result.setResultLimit(StringUtil.string2int(lc.substring(OPTION_LIMIT.length())));
            } else if ("(".equals(lc)) {
                if(GenLog.isTracelevel(4)){
                    BitSetOperator.log(nextOp,"push ");
                }
                // The running bits are saved together with the operator that will join them to the
                // bracketed group, and the group starts with no bits.
                bitSetOpStack.push(new BitSetOperator(result.getBits(),nextOp));
                result.setBits(null);
                nextOp=BitSetOperator.Operator.AND;
            } else if (")".equals(lc)) {
                // An unmatched ")" is ignored, apart from resetting the operator.
                if(!bitSetOpStack.isEmpty()){
                    if(GenLog.isTracelevel(4)){
                        GenLog.dumpMessage("pop ");
                    }
                    result.setBits(bitSetOpStack.pop().operateOn(result.getBits()));
                }
                nextOp=BitSetOperator.Operator.AND;
            } else if("and".equals(lc) || "+".equals(lc) || res.getString("OpAnd").equals(lc)){
                nextOp=BitSetOperator.Operator.AND;
            } else if("not".equals(lc) || "-".equals(lc) || res.getString("OpNot").equals(lc)){
                // Before a leading not, the running set is loaded with every photo in the file
                // name index, so the not acts on the whole library.
                if(result.getBits()==null){
                    executeSubquery(SELECT_INDEX_ALL, result, BitSetOperator.Operator.AND,"");
                }
                nextOp=BitSetOperator.Operator.NOT;
            } else if("or".equals(lc) || res.getString("OpOr").equals(lc)){
                nextOp=BitSetOperator.Operator.OR;
            } else if (lc.startsWith("#") && lc.length() >= 2) {
                if(lc.length()>2){
                    char searchFlag=lc.charAt(1);
                    if(searchFlag=='-'||searchFlag=='+'||searchFlag=='#'){
                        executeUserTagQuery(result, nextOp,
                                PicApportUtil.translateKeyForNls(lc.substring(2),false), uid, searchFlag!='#',searchFlag!='-',true,null);
                        nextOp=BitSetOperator.Operator.AND;
                        continue;
                    }
                }
                // Otherwise one user's tags are searched: "#beach@ann" uses user ann and "#beach"
                // the session user. The '@' needs a key before it and a user after it, and keys of
                // two characters or fewer are never split.
                String userTagKey=lc.substring(1);
                String userTagUser=uid;
                if(userTagKey.length()>2){
                    int idx=userTagKey.indexOf('@');
                    if(idx>0 && idx < userTagKey.length()-1){
                        userTagUser=userTagKey.substring(idx+1);
                        userTagKey=userTagKey.substring(0,idx);
                    }
                }
                executeUserTagQuery(result, nextOp,PicApportUtil.translateKeyForNls(userTagKey,false), userTagUser,false,true,false,null);
                nextOp=BitSetOperator.Operator.AND;
            }else if ((lc.startsWith("dir:") && lc.length() >= 6)||(lc.startsWith("dirall:") && lc.length() >= 9)){
                int idx=t.indexOf(":")+1;
                boolean  allSub=idx>"dir:".length();
                // The path is taken from t so its case is kept, and surrounding quotes are
                // removed.
                String key = PicApportUtil.removeQuotes(t.substring(idx));
                // Create a character behind the key to use the index in find
                String endKey=key+"z";
                // With allSub false, only files directly in the directory are set; dirall: also
                // takes the files in subdirectories.
                BitSet dirBitSet = getBitSetDirectory(SELECT_INDEX_FILE_STARTSWITH,result.getBitSetSize(),allSub,key, endKey);
                if(GenLog.isTracelevel(4)){
                    BitSetOperator.log(nextOp,t);
                }
                result.setBits(BitSetOperator.operateOn(result.getBits(), dirBitSet, nextOp));
                nextOp=BitSetOperator.Operator.AND;
            } else if(lc.startsWith("near:\"") && lc.length() >= 9) {
                int idx=t.indexOf(":")+1;
                String key = PicApportUtil.removeQuotes(t.substring(idx));
                NearSelector sel = NearSelector.createFromString(key);
                key="["+sel.getLatitude()+","+sel.getLongitude()+",{\"maxDistance\":"+sel.getSearchRadiusInKm()+"}]";
                executeLuceneSubquery(SELECT_INDEX_NEAR_LOCATION+ key, result, nextOp);
                nextOp=BitSetOperator.Operator.AND;
            } else if(lc.startsWith("within:\"") && lc.length() >= 12) {
                int idx=t.indexOf(":")+1;
                String key = PicApportUtil.removeQuotes(t.substring(idx));
                WithinRectSelector sel = WithinRectSelector.createFromString(key);
                key="[["+sel.getLatitudeC1()+","+sel.getLongitudeC1()+"],["+sel.getLatitudeC2()+","+sel.getLongitudeC2()+"]]";
                executeLuceneSubquery(SELECT_INDEX_WITHIN_LOCATION+ key, result, nextOp);
                nextOp=BitSetOperator.Operator.AND;
            } else {
                // A rating token yields 0 to 5; anything else yields -1 and goes on to the checks
                // that follow.
                int rating = getRating(lc);
                if (rating >= 0) {
                    String q=rating>0?SELECT_INDEX_RATING_GREATER:SELECT_INDEX_RATING_EQUALS;
                    executeSubquery(q, result, nextOp, rating);
                    nextOp=BitSetOperator.Operator.AND;
                } else if("@ll".equals(lc)) {
                    executeSubquery(SELECT_INDEX_ALL, result, nextOp,"");
                    nextOp=BitSetOperator.Operator.AND;
                } else if("$marked".equals(lc)){
                    // Without a session or marked photos an empty set is used, so the term matches
                    // nothing.
                    BitSet subQueryBitSet = new BitSet();
                    if(uSession!=null){
                        MarkedPhotos markedPhotos=uSession.getMarkedPhotos();
                        if(markedPhotos!=null){
                            subQueryBitSet=markedPhotos.getBitSet();
                        }
                    }
                    result.setBits(BitSetOperator.operateOn(result.getBits(), subQueryBitSet, nextOp));
                    nextOp=BitSetOperator.Operator.AND;
                } else {
                    // Example: "imported>2021-03-04_10:20:30" has 28 characters. Characters 9 to
                    // 18 are the date, the one at 19 is replaced by a space, and the rest is the
                    // time, which gives "2021-03-04 10:20:30".
                    if(lc.length()==28) { //== "imported>yyyy-mm-dd hh:mm:ss".length()
                        String query=null;
                        if(lc.startsWith("imported>")){
                            query=SELECT_INDEX_IMPORTED_SINCE;
                        }else if(lc.startsWith("imported<")){
                            query=SELECT_INDEX_IMPORTED_BEFORE;
                        }
                        if(query!=null){
                            String key=lc.substring("imported>".length(),"imported".length()+1+10) + " " +
                                       lc.substring("imported>".length()+1+10);
                            executeSubquery(query, result, nextOp,key);
                            nextOp=BitSetOperator.Operator.AND;
                            continue;
                        }
                    }
                    // Year terms: "2015" is an equality query, while ">2010" skips one character
                    // and ">=2010" two before the year is parsed. Tokens of this length that fit
                    // no pattern go on to the checks below.
                    if(lc.length() >= 4 && lc.length()<=6) {
                        int idx=0;
                        String q=null;
                        if(lc.length()==4&&YEAR_EQUALS.matcher(lc).matches()){ // pattern "yyyy"
                            q=SELECT_INDEX_YEAR_EQUALS;
                        }else if(lc.length()>=5&&lc.length()<=6){
                            ++idx;
                            // search for patten "<yyyy" ">yyyy" "<=yyyy" ">=yyyy"
                            if(YEAR_GREATER_LESS.matcher(lc).matches()){ // pattern ">yyyy" or "<yyyy" or ">=yyyy" or "<=yyyy
                                q=lc.charAt(0)=='>'?SELECT_INDEX_YEAR_GREATER:SELECT_INDEX_YEAR_LESS;
                                if(lc.charAt(1)=='='){
                                    ++idx;
                                    q=lc.charAt(0)=='>'?SELECT_INDEX_YEAR_GREATER_EQUALS:SELECT_INDEX_YEAR_LESS_EQUALS;
                                }
                            }
                        }
                        if(q!=null){
                            executeSubquery(q, result, nextOp,StringUtil.string2int(lc.substring(idx)));
                            nextOp=BitSetOperator.Operator.AND;
                            continue;
                        }
                    }
                    // Exactly nine characters in the form "yyyy-yyyy", such as "2010-2015", select
                    // both years inclusive with BETWEEN.
                    if(lc.length() == 9 && YEAR_FROM_TO.matcher(lc).matches()) { //== "yyyy-yyyy".length()) {
                        executeSubquery(SELECT_INDEX_YEAR_BETWEEN, result, nextOp, StringUtil.string2int(lc.substring(0,4)),StringUtil.string2int(lc.substring(5)));
                        nextOp=BitSetOperator.Operator.AND;
                    } else {
                        // "++3" finds photos with at least 3 likes and a bare "++" those with at
                        // least 1; "++@ann" finds photos ann likes, and "++@" those the session
                        // user likes.
                        if(lc.startsWith("++") ){
                            if(LIKES_GREATER_EQUAL.matcher(lc).matches()){
                                executeSubquery(SELECT_INDEX_LIKES_GREATER_EQUAL, result, nextOp,parseLikeCount(lc));
                                nextOp=BitSetOperator.Operator.AND;
                                continue;
                            }else if(lc.length()>2&&lc.charAt(2)=='@'){
                                // exts ++@user
                                String likeUser=uid;
                                if(lc.length()>3){
                                    // At least one char for the user
                                    likeUser=lc.substring(3);
                                }
                                executeUserTagLikeQuery(result, nextOp,likeUser);
                                nextOp=BitSetOperator.Operator.AND;
                                continue;
                            }
                        }
                        // "--3" finds photos with fewer than 3 likes, and a bare "--" those with
                        // none.
                        if(lc.startsWith("--") && LIKES_LESS.matcher(lc).matches()){
                            executeSubquery(SELECT_INDEX_LIKES_LESS, result, nextOp,parseLikeCount(lc));
                            nextOp=BitSetOperator.Operator.AND;
                        } else {
                            if (lc.length() > 0){
                                // Each prefixed term searches one index, and the prefix is cut off
                                // by a fixed length, so "tag:beach" looks up "beach".
                                if(lc.startsWith("key:")||lc.startsWith("tag:")){
                                    executeSubquery(SELECT_INDEX_TAGS, result, nextOp,lc.substring(4));
                                }else if(lc.startsWith("title:")||lc.startsWith("titel:")){
                                    executeSubquery(SELECT_INDEX_TITLE, result, nextOp,lc.substring(6));
                                }else if(lc.startsWith("person:")){
                                    executeSubquery(SELECT_INDEX_PERSON, result, nextOp,lc.substring(7));
                                }else{
                                    String key = lc;
                                    // A leading "ft:" or "fulltext:" is stripped, and any other
                                    // word is searched as it is. The search covers the full-text
                                    // index, the fuzzy index and the session user's own tags.
                                    if (lc.startsWith("ft:")||lc.startsWith("fulltext:")){
                                        int startIdx = lc.startsWith("fulltext:")?9:3;
                                        key = lc.substring(startIdx).trim();
                                    }
                                    if(key.length()>0){
                                        // The word's thesaurus key, else its phonetic code, also finds photos.
                                        key=PicApportUtil.translateKeyForNls(key,false);
                                        executeUserTagQuery(result, nextOp,key, uid, true,true,false,
                                                FuzzySearchManager.getInstance().lookupForFuzzySearch(key,FuzzySearchManager.MODE_THESAURUS_ONLY,FuzzySearchManager.MODE_FUZZY));
                                    }else if( GenLog.isTracelevel(4)){
                                        GenLog.dumpMessage(" ignored B:<" + key + ">");
                                    }
                                }
                            }else if( GenLog.isTracelevel(4)){
                                GenLog.dumpMessage(" ignored A:<" + lc + ">");
                            }
                            nextOp=BitSetOperator.Operator.AND;
                        }
                    }
                }
            }
        }
        // Parentheses still open at the end are closed implicitly, innermost first.
        while(!bitSetOpStack.isEmpty()){
            result.setBits(bitSetOpStack.pop().operateOn(result.getBits()));
        }
        if(uid!=null){
            // Logged-in users see only the photos their role filter allows, applied after all
            // terms; a null filter means no restriction.
            BitSet roleFilter = RoleFilterManager.getInstance().getFilterBitSet(this, uid);
            if(roleFilter!=null){
                if(result.getBits()!=null){
                    result.getBits().and(roleFilter);
                }
            }
        }
        // The session's global filter then narrows the result in the same way.
        if(uSession!=null){
            BitSet globalFilter = uSession.getGlobalFilter();
            if(globalFilter!=null && result.getBits()!=null){
                result.getBits().and(globalFilter);
            }
        }
        return result;
    }

    /**
     * Builds the set of directories that hold at least one photo the user may see, from the role
     * filter ANDed with the session's global filter. It returns null when neither filter exists
     * and an empty filter on any error.
     */
    public PicApportDirectoryFilter getDirectoryFilterForUser(UserSession uSession) {
        PicApportDirectoryFilter result = null;
        try{
            int photoClusterId=database.getStorage().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
            BitSet roleFilter = RoleFilterManager.getInstance().getFilterBitSet(this, uSession.getUid());
             BitSet globalFilter = uSession.getGlobalFilter();
           
             if(globalFilter!=null){
                 if(roleFilter==null){
                    roleFilter=globalFilter;
                 }else{
                    roleFilter.and(globalFilter);
                 }
            }
            if(roleFilter!=null){
                result = new PicApportDirectoryFilter();
                int idx = -1;
                // Walks the set bits in order: each nextSetBit from idx+1 reaches the next set
                // position, cardinality times, and the photo at that position is loaded.
                for (int i = 0; i < roleFilter.cardinality(); i++) {
                    idx = roleFilter.nextSetBit(idx + 1);
                    ORecordId recId = new ORecordId(photoClusterId,idx);
                    ODocument photoDoc = database.load(recId);
                    result.addDirFromFotoFileName(photoDoc.field(Field.PHOTO_FILE_NAME.getName()).toString());
                }
            }
        } catch (Exception ignore) {
            result = new PicApportDirectoryFilter();
            if( GenLog.isTracelevel(4)){
                GenLog.dumpException(ignore);
            }else{
                GenLog.dumpExceptionError("DbWrapper.getDirectoryFilterForUser",ignore);
            }
        }
        return result;
    }
    /**
     * "++" or "--" alone means 1; otherwise the digits after the two sign characters are used, so
     * "++12" gives 12.
     */
    private Object parseLikeCount(String likeToken) {
        return likeToken.length()<3?1:StringUtil.string2int(likeToken.substring(2));
    }

    /**
     * Runs one index query, logs it at trace level 4, and joins its bits to the running result
     * with op.
     */
    private void executeSubquery(String queryFormat, QueryResult result, BitSetOperator.Operator op, Object...params){
        BitSet subQueryBitSet = getBitSetFulltext(queryFormat, result.getBitSetSize(), params);
        if(GenLog.isTracelevel(4)){
            BitSetOperator.log(op,queryFormat,params);
        }
        result.setBits(BitSetOperator.operateOn(result.getBits(), subQueryBitSet, op));
    }

    /**
     * Works like executeSubquery, but the query returns Photo records, and their own cluster
     * positions are used.
     */
    private void executeLuceneSubquery(String queryFormat, QueryResult result, BitSetOperator.Operator op, Object...params){
        BitSet subQueryBitSet = getBitSetFulltextLucene(queryFormat, result.getBitSetSize(), params);
        if(GenLog.isTracelevel(4)){
            BitSetOperator.log(op,queryFormat,params);
        }
        result.setBits(BitSetOperator.operateOn(result.getBits(), subQueryBitSet, op));
    }

    /**
     * Searches the key in the full-text index, in tags, or in both, ORed together. Public tags are
     * indexed by the bare key; a user's tags by uid+"#"+key, for example "u1#beach". A fuzzyKey
     * (thesaurus key or phonetic code) adds the photos whose fuzzy search keys hold it.
     */
    private void executeUserTagQuery(QueryResult result, BitSetOperator.Operator op, String key, String uid, boolean useText, boolean useTags, boolean usePublicTags, String fuzzyKey){
        BitSet subQueryBitSet = null;
        BitSet userTagsBitSet = null;
        
        // seach key in text
        if(useText){
            // With useText, the full-text hits and the fuzzy hits are ORed into one set.
            subQueryBitSet = getBitSetFulltext(SELECT_INDEX_FULL_TEXT, result.getBitSetSize(), key);
            if(fuzzyKey!=null){
                subQueryBitSet.or(getBitSetFulltext(SELECT_INDEX_FUZZY_SEARCH, result.getBitSetSize(), fuzzyKey));
            }
        }
            
        // search key for user
        if(useTags){
            // Public tags are looked up by the bare key; otherwise the user-scoped key uid#key is
            // used.
            if(usePublicTags){
                userTagsBitSet = getBitSetFulltextUsertags(SELECT_USERTAGS_BY_ALLUSER, result.getBitSetSize(), key);
            }else{
                userTagsBitSet = getBitSetFulltextUsertags(SELECT_USERTAGS_BY_USER, result.getBitSetSize(),uid+"#"+key);
            }
        }
        if(GenLog.isTracelevel(4)){
            BitSetOperator.log(op,"("+SELECT_INDEX_FULL_TEXT+" OR "+SELECT_USERTAGS_BY_USER+")",key,uid);
        }
        // When both parts ran they are ORed; when only tags were searched, the tag set is used
        // alone.
        if(null!=subQueryBitSet && null!=userTagsBitSet){
            subQueryBitSet.or(userTagsBitSet);
        }else if(null==subQueryBitSet){
            subQueryBitSet=userTagsBitSet;
        }
        result.setBits(BitSetOperator.operateOn(result.getBits(), subQueryBitSet, op));
    }

    /**
     * Finds the photos the given user likes, through the composite index on user id and rating 1.
     */
    private void executeUserTagLikeQuery(QueryResult result, BitSetOperator.Operator op, String uid){
        BitSet subQueryBitSet = getBitSetFulltextUsertags(SELECT_USERTAGS_IS_LIKED_BY_USER, result.getBitSetSize(),uid);
        if(GenLog.isTracelevel(4)){
            BitSetOperator.log(op,"("+SELECT_USERTAGS_IS_LIKED_BY_USER+")",uid);
        }
        result.setBits(BitSetOperator.operateOn(result.getBits(), subQueryBitSet, op));
    }

    /**
     * Returns 0 to 5 for a rating token and -1 for anything else. A digit in the second position
     * wins, so ".3" and "*3" give 3; otherwise the repeated characters are counted, so "***" gives
     * 3, while ".0" gives 0.
     */
    private int getRating(String key) {
        if(key.startsWith(".") || key.startsWith("*")) {
            if(key.length()>=2){
                char ratCh = key.charAt(1);
                if(ratCh>='0'&&ratCh<='5'){
                    return ratCh-'0';
                }
            }
            if(".0".equals(key)||"*0".equals(key)){
                return 0;
            }else if(".".equals(key)||"*".equals(key)){
                return 1;
            } else if("..".equals(key)||"**".equals(key)) {
                return 2;
            } else if("...".equals(key)||"***".equals(key)) {
                return 3;
            } else if("....".equals(key)||"****".equals(key)) {
                return 4;
            } else if(".....".equals(key)||"*****".equals(key)) {
                return 5;
            }
        }
        return -1;
    }

    public void updateDirectory(File directory) throws Exception {
        updateDirectory(directory, null);
    }

    /**
     * Creates the directory record, or updates its modification date and, when numPhotos is given,
     * its photo count; a null numPhotos keeps the stored count.
     */
    public void updateDirectory(File directory, Integer numPhotos) throws Exception {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("File must be a directory");
        }
        if(GenLog.isTracelevel(4)){
            GenLog.dumpDebugMessage("DbWrapper.updateDirectory: " + directory + ", " + numPhotos);
        }
                
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
        List<ODocument> result = database.command(query).execute(PicApportUtil.getAbsolutePath(directory));
        if(result.isEmpty()){
            insertDirectory(directory,numPhotos);
        }else{
            ODocument document = result.get(0);
            document.field(Field.DIRECTORY_LAST_UPDATE.getName(),new Date(directory.lastModified()));
            if(numPhotos!=null){
                document.field(Field.DIRECTORY_NUM_PHOTOS.getName(),numPhotos);
            }
            document.save();
        }
    }

    /**
     * Inserts a photo-directory into picApport.
     *
     * @param directory the new directory to insert
     * @return a Directory object in picApport
     */
    private Directory insertDirectory(File directory, Integer numPhotos) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("File must be a directory");
        }
        if(GenLog.isTracelevel(4)){
            GenLog.dumpDebugMessage("DbWrapper.insertDirectory: " + directory + ", " + numPhotos);
        }
        // A new Directory with this path and photo count is saved as its own record.
        Directory dir = new Directory(directory, numPhotos, null, null);
        dir.save(database);
        return dir;
    }

    /**
     * The count(*) row holds the number in its "count" field.
     */
    public long getNoThumbCount(){
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO_NO_THUMB);
        return Long.parseLong(((ODocument) database.query(query).get(0)).field("count").toString());
    }

    /**
     * Maintenance pass: stale directory records are removed, the update counter is reset, photos
     * are checked and thumbs made, then pending tag imports and exports run and the crawler count
     * is raised. Any exception queues the "dbinit" command.
     */
    public void dbservice(DbWorker worker) {
        try {
            PicApportStatus.getInstance().startDbService();
            reorgDirectories(worker);
            forceReopen();
            
            reorgPhotos(worker);
            
            checkForTagExport(worker);
            FingerprintManager.getInstance().incrementCrawlerCount();
            PicApportStatus.getInstance().stopDbService();
        } catch (Exception e) {
            GenLog.dumpException(e);
            PicApportCmdQueue.executeCommand("dbinit");
        }

    }

    /**
     * Writes every photo as XML to a file in the home directory and stops early when the worker is
     * asked to stop; errors are logged, and the writer is always closed.
     */
    public void exportmetadata(DbWorker worker) {
        PrintWriter wr = null;
        try {
            File metaFile = PicApportProperties.getInstance().getFileInPicApportHome("PicApportMeta.xml");
            PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Exporting",
                PicApportUtil.getAbsolutePath(metaFile)));
            // The XML declaration says UTF-8, so the writer is opened with that encoding to match.
            wr = new PrintWriter(new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8"));
            wr.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            XMLUtil.generateXMLTag(wr, "PicApportPhotos", true);
            wr.println();
            for (ODocument document : database.browseClass("Photo")) {
                if (worker.dbFunctionShouldStop()) {
                    break;
                }
                Photo photo = new Photo(document);
                photo.toXml(wr);
            }
            XMLUtil.generateXMLTag(wr, "PicApportPhotos", false);
            wr.println();
        } catch (Exception e) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }else{
                GenLog.dumpExceptionError("DbWrapper.exportmetadata",e);
            }
        } finally {
            try {
                PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
                if (wr != null) {
                    wr.close();
                }
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    /**
     * Exports changed user-tags before shutdown
     */
    public void exportUserTagsBeforeShutdown(){
        // Runs only after the initial tag import; each uid taken from the export queue is written
        // out until the queue returns null.
        if (PicApportStatus.getInstance().isUserTagsInitialized()) {
            try {
                UserManager um = UserManager.getInstance();
                String uid=null;
                do{
                    uid=um.getNextUserForExport();
                    if(uid!=null){
                        exportUserTagToFile(um.getUserTagFile(uid),uid);
                    }
                }while(uid!=null);
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    public void exportusertags(DbWorker worker){
        try {
            UserManager um = UserManager.getInstance();
            // Exports every user id the user manager lists, with one status message per user.
            for (String uid : um.getCcum().getUserIds(0)) {
                PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Exporting","userTags:"+uid));
                exportUserTagToFile(um.getUserTagFile(uid),uid);
            }
        } catch (Exception e) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }else{
                GenLog.dumpExceptionError("DbWrapper.exportusertags",e);
            }
        } finally {
            try {
                PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    /**
     * Deletes each of the user's Usertags records and recomputes the like count of its photo. It
     * returns the number deleted; a failing record is logged and skipped.
     */
    public int deleteAllUserTagsForUser(String uid){
        int result = 0;
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<>(SELECT_USERTAGS_RECORDS_BY_USER);
        List<ODocument> docs = database.command(query).execute(uid);
        if(!docs.isEmpty()){
            if(GenLog.isTracelevel(3)){
                GenLog.dumpInfoMessage("DbWrapper.deleteAllUserTagsForUser:"+uid+" numRecs="+docs.size());
            }
            for (ODocument doc : docs) {
                try {
                    // The index entry gives the Usertags position, and the record itself holds the
                    // photo reference, whose cluster position is the number after the last ':'.
                    ODocument uDoc = getUsertagsDocument(getDocId(doc));
                    id = parsePid(uDoc.field(Field.USERTAGS_LPHOTO.getName()).toString(), 0);
                    uDoc.delete();
                    // Likes are recomputed after the delete, so the photo's count no longer
                    // includes this user's record.
                    Usertags.updateLikes(database,createRecIdStringPhoto(id));
                    result ++;
                } catch (Exception ignore) {
                    if( GenLog.isTracelevel(4)){
                        GenLog.dumpException(ignore);
                    }else{
                        GenLog.dumpExceptionError("DbWrapper.deleteAllUserTagsForUser", ignore);
                    }
                }
            }
        }
        return result;
    }

    /*
     * Exports all userTags for usr uid to the specified file
     * @param file the File to export to
     * @param uid the userId for witch the usertags should be exported
     * @return the number of records exported inside the file
     */
    public int exportUserTagToFile(File file,String uid){
        int result=0;
        File tmpFile = null;
        long startTime = System.currentTimeMillis();
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<>(SELECT_USERTAGS_RECORDS_BY_USER);
        List<ODocument> docs = database.command(query).execute(uid);
        UserManager um = UserManager.getInstance();
        try{
            // File access for this user stays locked during the whole write and rename, and the
            // finally block releases it, also on the early return.
            um.lockUserFileAccess(uid);
            if(!docs.isEmpty()){
                // Lines go to a .tmp file next to the target first, so the target is replaced only
                // after the write has finished.
                tmpFile = new File(file.getAbsolutePath()+".tmp");
                try(PrintWriter ps = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFile),"UTF-8"));){ 
                    for (ODocument doc : docs) {
                        try {
                            ODocument uDoc = getUsertagsDocument(getDocId(doc));
                            id = parsePid(uDoc.field(Field.USERTAGS_LPHOTO.getName()).toString(), 0);
                            photoDoc = getPhotoDocument(id);
                            // A photo without an id gets one here and is saved, so every exported
                            // line carries an id that import can fall back on.
                            String photoId= getOrCreatePhotoId(photoDoc);
                            Integer rating=uDoc.field(Field.USERTAGS_RATING.getName());
                            String fileName=photoDoc.field(Field.PHOTO_FILE_NAME.getName());
                            String utags = uDoc.field(Field.USERTAGS_TAGS.getName());
                            JSONArray ar;
                            if(null!=utags&&utags.trim().length()>0){
                                // Each line is a JSON array of photo id, rating and file name,
                                // with the tags as a fourth element only when they are not blank.
                                ar = new JSONArray(new Object[]{photoId,rating,fileName,utags});
                            }else{
                                ar = new JSONArray(new Object[]{photoId,rating,fileName});
                            }
                            ps.println(ar.toString());
                            result ++;
                        } catch (Exception ignore) {
                            if( GenLog.isTracelevel(4)){
                                GenLog.dumpException(ignore);
                            }else{
                                GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.line", ignore);
                            }
                        }
                    }
                    
                } catch (Exception ignore) {
                    if( GenLog.isTracelevel(4)){
                        GenLog.dumpException(ignore);
                    }else{
                        GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.openfile", ignore);
                    }
                    // the export failed: the previous file is kept
                    return result;
                }
            }
            try{
                // When no line was written the user's file is deleted, which also happens when the
                // user has no records at all; otherwise the temp file replaces the target in one
                // atomic move.
                if(result<1){
                    FileUtil.deleteFile(file);
                }else{
                    if(null!=tmpFile){
                    // use move operation to overwrite old file
                    Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }catch(Exception ignore){
                if( GenLog.isTracelevel(4)){
                    GenLog.dumpException(ignore);
                }else{
                    GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.rename", ignore);
                }
            }
            if(GenLog.isTracelevel(3)){
                if(result>0)
                    GenLog.dumpInfoMessage("Usertags.exportToFile: "+file.getAbsolutePath()+". "+result+" records exported in "+(System.currentTimeMillis()-startTime)+"ms.");
                else
                    GenLog.dumpInfoMessage("Usertags.exportToFile: "+file.getAbsolutePath()+". No usertags found. File removed.");
            }
        }finally{
            um.unlockUserFileAccess(uid);
        }
        return result;
    }

    /**
     * Import usertags for a singel user from file utImport
     *
     * @param worker the worker
     * @param uid the userId for whom the import should be started
     */
    public void importusertags(DbWorker worker, String uid) {
        try {
            UserManager um = UserManager.getInstance();
            um.getCcum().getUser(uid);
            // Reads the user's import file, then exports again so the user's tag file matches the
            // database.
            File ufile = Usertags.getUtImportFile(uid, false);
            GenLog.dumpFormattedMessage("Start importing tags from " + ufile.getAbsolutePath());
            int result = importUserTagsFromFile(ufile, uid);
            GenLog.dumpFormattedMessage("" + result + " records imported.");
            PicApportStatus.getInstance().updateUpdateFotos();

            // Reexport to have the user tag file up to date
            exportUserTagToFile(UserManager.getInstance().getUserTagFile(uid),uid);
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("DbWrapper.importusertags", e);
            }
        }
    }

    /**
     * Re-imports every user's regular tag file; checkForTagExport uses this for the initial import
     * after the database has been created.
     */
    public void importusertags(DbWorker worker){
        try {
            UserManager um = UserManager.getInstance();
            for (String uid : um.getCcum().getUserIds(0)) {
                PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Importing","userTags:"+uid));
                importUserTagsFromFile(um.getUserTagFile(uid),uid);
            }
        } catch (Exception e) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }else{
                GenLog.dumpExceptionError("DbWrapper.importusertags",e);
            }
        } finally {
            try {
                PicApportCmdQueue.statusMessage(res.getString("Status.ImportingStopped"));
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    /**
     * Updates a usertag-object. If the database-document is not loaded
     * automatically it will be created and saved to database.
     *
     * @param utags the tags to save
     * @return number of likes for this photo
     */
    public int updateUserTags(Usertags utags,boolean exportToFile){
        return utags.updateToDatabase(database,exportToFile);
    }
    /**
     * Gets userTags for single Photo and single User.
     *
     * @param photoDocument the photo to load the tags
     * @param uid the UserId for the user
     * @return the Usertags
     */
    public Usertags getUserTagsForPhoto(ODocument photoDocument,String uid){
        // The photo's record id string, such as "#12:345", links the Usertags object to the photo.
        String recIdString = photoDocument.getIdentity().toString();
        Usertags tags = new Usertags(recIdString, uid);
        tags.loadFromDatabase(database);
        return tags;
    }

    /**
     * Import usertags for a user from the specified file
     *
     * @param ufile the file to import
     * @param uid the userId for whom the import should be started
     * @return the number of records updated in DB
     */
    public int importUserTagsFromFile(File ufile, String uid){
        int result=0;
        int line=0;
        long startTime = System.currentTimeMillis();
        UserManager um = UserManager.getInstance();
        // A missing file imports nothing and returns 0 without taking the lock.
        if(ufile.exists()){
            try{
                um.lockUserFileAccess(uid);
                try (BufferedReader istream = new BufferedReader(new InputStreamReader(new FileInputStream(ufile), "UTF8"))) {

                    String strLine;
                    //Read File Line By Line
                    while ((strLine = istream.readLine()) != null) {
                        ++line;
                        try{
                            // Fields by position: photo id, rating, file name and optional tags.
                            // The file name is tried first, and a photo whose path no longer
                            // matches is found by its id instead.
                            JSONArray ar = new JSONArray(strLine);
                            String photoId = ar.getString(0);
                            Integer rating = ar.getInt(1);
                            String fileName = ar.getString(2);
                            String utags = ar.length()>3?ar.getString(3):null;
                            List<ODocument> fotos = getPhotosFromFileIndex(fileName);
                            if(null==fotos){
                                if(GenLog.isTracelevel(2)){
                                    GenLog.dumpWarningMessage("DbWrapper.importUserTagsFromFile: Photofile not found try by photoId: "+photoId+" "+fileName);
                                }
                                fotos = getPhotosFromIdIndex(photoId);
                            }
                            if(null!=fotos){
                                // Every photo found gets the same rating and tags, but the line
                                // counts only once in the result.
                                for (ODocument photoDoc : fotos) {
                                    String pid= parseRecId(photoDoc.getRecord().toString(),1);
                                    Usertags uTag = new Usertags(pid,uid);
                                    uTag.setRating(rating);
                                    uTag.setTags(utags);
                                    uTag.updateToDatabase(database,true);
                                }
                                result ++;
                            }else{
                                if(GenLog.isTracelevel(2)){
                                    GenLog.dumpWarningMessage("DbWrapper.importUserTagsFromFile: Photo not found: "+photoId+" "+fileName);
                                }
                            }
                        }catch(Exception ignore){
                            // A bad line is logged with its number and skipped, and the remaining
                            // lines are still read.
                            GenLog.dumpExceptionError("DbWrapper.importUserTagsFromFile line="+line,ignore);
                            if(GenLog.isTracelevel(4)){
                                GenLog.dumpException(ignore);
                            }
                        }
                    }
                } catch (Exception ignore) {
                    if(GenLog.isTracelevel(4)){
                        GenLog.dumpException(ignore);
                    }else{
                        GenLog.dumpExceptionError("DbWrapper.importUserTagsFromFile", ignore);
                    }
                }
                if (GenLog.isTracelevel(3)) {
                    GenLog.dumpInfoMessage("Usertags.importFromFile: " + ufile.getAbsolutePath() + ". " + result
                        + " records imported in " + (System.currentTimeMillis() - startTime) + "ms.");
                }
            } finally {
                    um.unlockUserFileAccess(uid);
            }
        }
        return result;
    }

    /**
     * Checks the database for a required user-tag import or if required
     * an export for users
     * @param worker the worker running this method
     */
    private void checkForTagExport(DbWorker worker){
        // On the first pass after start-up the tag state is not yet initialized. If the database
        // asks for a tag import, all tag files are imported and the request is cleared, and the
        // state counts as initialized only when the request is really gone; otherwise it is
        // initialized at once.
        boolean shouldImportUserTags=false;
        if(!PicApportStatus.getInstance().isUserTagsInitialized()){
            shouldImportUserTags=true;
            if(PicApportDBService.getInstance().isUsertagImportRequired(database)){
                // typically on first time start-up after database creation
                if(GenLog.isTracelevel(3))
                    GenLog.dumpInfoMessage("DbWrapper.checkForTagExport: Start initial import of user-tags after database has been created.");
                importusertags(worker);
                PicApportDBService.getInstance().clearUsertagImportRequired(database);
                if(!PicApportDBService.getInstance().isUsertagImportRequired(database)){
                    PicApportStatus.getInstance().setUserTagsInitialized(true);
                }
            }else{
                // all other foto robot starts with existing database
                PicApportStatus.getInstance().setUserTagsInitialized(true);
            }
        }
        if (PicApportStatus.getInstance().isUserTagsInitialized()) {
            // Right after initialization, the user accounts are checked once for tags to export.
            if(shouldImportUserTags){
                // run once after init
                UserManager.getInstance().checkUserAccountsForTagExport();
            }
            String uid=null;
            // Drains the export queue user by user and stops early when the worker is asked to
            // stop; a failing export is logged and the loop continues.
            do{
                uid=UserManager.getInstance().getNextUserForExport();
                if(worker.dbFunctionShouldStop()){
                    break;
                }
                try{
                    if(null!=uid){
                        exportUserTagToFile(UserManager.getInstance().getUserTagFile(uid),uid);
                    }
                }catch(Exception ignore){
                    GenLog.dumpException(ignore);
                }
            }while(null!=uid);
        }
    }
    
    /**
     * Search all files in photo database to find out if file still exists.
     * If not the database-entry is removed. If Photo will be removed all
     * user-tags for the photo will be removed to. Missing thumbs are created.
     *
     * @param worker the worker running this method
     */
    private void reorgPhotos(DbWorker worker) {
        // Browses every Photo record. Records whose files are gone are deleted by
        // checkPhotoForRemoval, and kept records without a thumb get one made from the jpeg, or
        // the dummy thumb when that returns null.
        int numCreatedThumbs = 0;
        String[] rootNames = PicApportProperties.getInstance().getRootFileNames();
        for (ODocument document : database.browseClass("Photo")) {
            if (worker.dbFunctionShouldStop()) {
                break;
            }
            boolean removed = checkPhotoForRemoval(document, rootNames);
            if (removed) {
                PicApportStatus.getInstance().addPhotosRemoved(1);
            } else {
                PicApportStatus.getInstance().addPhotosChecked(1);
                // During the first database build, the progress message is sent after every
                // checked photo.
                if(PicApportStatus.getInstance().isInInitialDbBuild()){
                    PicApportCmdQueue.crawlerMessage(PicApportStatus.getInstance().getInitialBuildMessage());
                }
                // A null thumb field marks a missing thumb, the same condition getNoThumbCount
                // counts.
                if (document.field(Field.PHOTO_THUMB.getName())==null) {
                    try {
                        GenLog.dumpInfoMessage("Loading thumb for " + document.field(Field.PHOTO_FILE_NAME.getName()).toString());
                        Photo photo = new Photo(document);
                        PhotoInFileSystem photoFile = photo.getPhotoInFileSystem();
                        // Thumb height, quality and scale method all come from the properties.
                        byte[] result
                            = CcJpegUtils.getInstance().createThumbImage(photoFile.getFileWithJpgImage(),
                                PicApportProperties.getInstance().getThumbHeight(),
                                PicApportProperties.getInstance().getFotoThumbQuality(),
                                PicApportProperties.getInstance().getFotoJpgScaleMethod());
                        if (result == null) {
                            if (GenLog.isTracelevel(3)) {
                                GenLog.dumpInfoMessage("DbWrapper.reorgPhotos: Default thumb created for: "+photoFile.getJpgFileInOriginalPath().getAbsolutePath());
                            }
                            result = PicApportUtil.getDummyThumb();
                        }
                        if (result != null) {
                            document.field(Field.PHOTO_THUMB.getName(), result);
                            document.save();
                            numCreatedThumbs++;
                        }
                    } catch (Exception ignore) {
                        if(GenLog.isTracelevel(4)){
                            GenLog.dumpException(ignore);
                        }else{
                            GenLog.dumpExceptionError("DbWrapper.dbservice", ignore);
                        }
                    }
                }
            }
            // Give other threads the opportunity to run
            try {
                // sleep(0) yields to other threads, and an interrupt ends the pass.
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                break;
            }
        }

        String msg=""+numCreatedThumbs+" thumbs loaded.";
        if(numCreatedThumbs>0){
            GenLog.dumpFormattedMessage(msg);
        }else{
            GenLog.dumpDebugMessage(msg);
        }
   }
    
    /**
     * Search all directories in database to find out if directory still exists.
     * If not the database-entry is removed.
     *
     * @param worker the worker running this method
     */
    private void reorgDirectories(DbWorker worker) {
        String[] rootNames = PicApportProperties.getInstance().getRootFileNames();
        // Browses every Directory record and stops early when the worker is asked to stop.
        for (ODocument document : database.browseClass("Directory")) {
            if (worker.dbFunctionShouldStop()) {
                break;
            }
            checkDirectoryForRemoval(document, rootNames);
            
            // Give other threads the opportunity to run
            try {
                Thread.sleep(0);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }

    /**
     * Checks if a photo must be removed from photo database (test if foto exists
     * in file system). If photo will be removed all usertags for the phtot to
     * be removed will be removed to.
     *
     * @param document the photo to check
     * @param rootNames the root names under that Photos must exist
     * @return true if photo was removed, false if not
     */
    public boolean checkPhotoForRemoval(ODocument document, String[] rootNames) {
        // A photo is kept only when its original file exists, shouldFotoFileRemoved does not
        // exclude it, and its stored path starts with one of the root names. In every other case
        // its user tags, cache file and shadows are removed, and then the record itself.
        try {
            String path = document.field(Field.PHOTO_FILE_NAME.getName()).toString();
            PhotoInFileSystem photo = new PhotoInFileSystem(path);
            boolean shouldBeRemoved
                = photo.getOriginalFile().exists() && !PicApportUtil.shouldFotoFileRemoved(photo.getJpgFileInOriginalPath());
            if (shouldBeRemoved) {
                // Test if photo can be found in root directories
                for (String rootName : rootNames) {
                    if (path.startsWith(rootName)) {
                        return false;
                    }
                }
            }
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("DbWrapper.checkPhotoForRemoval.remove: " + path);
            }
            PicApportStatus.getInstance().updateUpdateFotos();

            // The dependent data goes first, while the record id and path are still known; the
            // record is deleted last.
            deleteUserTags(document.getIdentity().toString());
            PicApportFilePhotoCache.getInstance().deleteCacheFile(photo);
            photo.deleteShadows();
            document.delete();
        } catch (Exception ignore) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(ignore);
            }else{
                GenLog.dumpExceptionError("DbWrapper.checkPhotoForRemoval",ignore);
            }
        }
        return true;
    }
    /**
     * Checks if a document must be removed from directory database.
     * @param document the directory to check
     * @param rootNames the root names under that directories must exist
     * @return true if directory was removed, false if not
     */
    private boolean checkDirectoryForRemoval(ODocument document, String[] rootNames) {
        // A directory record is kept under the same three conditions; otherwise only the record is
        // deleted, and nothing is done to the photo records below it.
        try {
            String path = document.field(Field.DIRECTORY_NAME.getName()).toString();
            File directory = new File(path);
            boolean shouldBeRemoved
                = directory.exists() && !PicApportUtil.shouldFotoFileRemoved(directory);
            if (shouldBeRemoved) {
                // Test if directory can be found in root directories
                for (String rootName : rootNames) {
                    if (path.startsWith(rootName)) {
                        return false;
                    }
                }
            }
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("DbWrapper.checkDirctoryForRemoval.remove: " + path);
            }
            document.delete();
        } catch (Exception ignore) {
            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(ignore);
            }else{
                GenLog.dumpExceptionError("DbWrapper.checkDirctoryForRemoval",ignore);
            }
        }
        return true;
    }

    public void initDB() {
        // Sets the version in the dictionary's metadata record to "0.0" and saves it.
        ODocument doc = database.getDictionary().get("picapport").getRecord();
        doc.field("picapport-db-version", "0.0");
        doc.save();
    }

    /**
     * Turns a document's record text into its cluster position by dropping one trailing character
     * and taking what follows the last ':'.
     */
    private int getDocId(ODocument doc) {
        return parsePid(doc.getRecord().toString(),1);
    }

    /**
     * For "#12:345" with itrim 0 the result is 345: the start is just after the last ':', and
     * itrim characters are cut from the end.
     */
    private final int parsePid(String recIdString,int itrim) {
        int start = recIdString.lastIndexOf(':') + 1;
        int end = recIdString.length() - itrim;
        recIdString = recIdString.substring(start, end);
        return StringUtil.string2int(recIdString);
    }
    /**
     * Keeps the text from the last '#' up to itrim characters before the end, so "x#12:345}" with
     * itrim 1 gives "#12:345".
     */
    private final String parseRecId(String recIdString,int itrim) {
        int start = recIdString.lastIndexOf('#');
        int end = recIdString.length() - itrim;
        return recIdString.substring(start, end);
    }
    /**
     * Loads a BitSet (positions in fulltext list from index) with data from fulltext query.
     *
     * @param queryString Subquery as query string. String will be used for the fulltext index
     * @param bitSetSize initial size of the bitset to use
     * @param keys list with the keys to replace "?" with inside queryString for "and"-relation.
     * @return the loaded BitSet. Set-Bit inside list depends on position inside index.
     */
    private BitSet getBitSetFulltext(String queryString, int bitSetSize, Object...keys) {
        // The size is only an initial capacity of at least 1000 bits; the BitSet grows as higher
        // positions are set.
        BitSet result = new BitSet(Math.max(1000, bitSetSize));
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(queryString);
        List<ODocument> queryResult = database.command(query).execute(keys);
        for (ODocument querydoc : queryResult) {
            int docId = getDocId(querydoc);
            result.set(docId);
        }
        return result;
    }
    /**
     * Loads a BitSet (cluster positions of the found records) with data from a lucene query.
     *
     * @param queryString Subquery as query string.
     * @param bitSetSize initial size of the bitset to use
     * @param keys list with the keys to replace "?" with inside queryString for "and"-relation.
     * @return the loaded BitSet. Set-Bit depends on the cluster position of the record.
     */
    private BitSet getBitSetFulltextLucene(String queryString, int bitSetSize, Object...keys) {
        BitSet result = new BitSet(Math.max(1000, bitSetSize));
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(queryString);
        List<ODocument> queryResult = database.command(query).execute(keys);
        for (ODocument querydoc : queryResult) {
            // The rows here are Photo records themselves, so the cluster position is read directly
            // instead of being parsed from an index entry.
            int docId = (int)querydoc.getIdentity().getClusterPosition();
            result.set(docId);
        }
        return result;
    }

    /**
     * Index entries point at Usertags records, so each record is loaded, and the bit is set at the
     * position of the photo its lPhoto field refers to.
     */
    private BitSet getBitSetFulltextUsertags(String queryString, int bitSetSize, Object...keys) {
        BitSet result = new BitSet(Math.max(1000, bitSetSize));
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(queryString);
        List<ODocument> queryResult = database.command(query).execute(keys);
        for (ODocument querydoc : queryResult) {
            int docId = getDocId(querydoc);
            ODocument uTag = getUsertagsDocument(docId);
            Object lPhoto = uTag.field(Field.USERTAGS_LPHOTO.getName());
            int photoNumber = parsePid(lPhoto.toString(),0);
            result.set(photoNumber);
        }
        return result;
    }
    private BitSet getBitSetDirectory(String queryString, int bitSetSize,boolean allSub,Object...keys) {
        BitSet result = new BitSet(Math.max(1000, bitSetSize));
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(queryString);
        List<ODocument> queryResult = database.command(query).execute(keys);
        // iStart is the length of the directory prefix, so the index key's character at that
        // position is the separator that follows the prefix.
        int iStart=keys[0].toString().length();
        for (ODocument querydoc : queryResult) {
            int docId = getDocId(querydoc);
            // For the prefix "/photos", "/photos/a.jpg" has no further '/' after position 7 and is
            // kept, while "/photos/2020/a.jpg" has one at 12 and is skipped.
            if(!allSub){ 
                // find the separator character at iStart again behind iStart-position
                if(querydoc.field("key").toString().indexOf(querydoc.field("key").toString().charAt(iStart), iStart+1)>0){
                    // file is inside a sub-directory
                    continue;  // should only show photos of main directory
                }
            }
            result.set(docId);
        }
        return result;
    }

    /**
     * Splits a search string into tokens at whitespace. Parentheses and a single '+' or '-' always
     * form tokens of their own, so "a-b" gives a, - and b. A '-' between two four-digit numbers
     * stays inside, keeping "2010-2015" whole, and after ':', '>', '<' or ',' a double-quoted part
     * may hold spaces, as in dir:"my photos".
     */
    public String[] tokenizeQuery(String queryString) {
        if (queryString == null) {
            throw new NullPointerException("query");
        }
        ArrayList<String> tokens = new ArrayList<>();
        char[] queryChars = queryString.toCharArray();
        int startPos = 0;
        boolean inQuotes = false;
        for (int i = 0; i < queryChars.length; i++) {
            int startQuote = 0;
            boolean likeQuery = false; // token starts with ++ or --. Maybe including a user
            if (Character.isWhitespace(queryChars[i])) {
                continue;
            }
            if (queryChars[i] == '(' || queryChars[i] == ')') {
                tokens.add(new String(new char[]{queryChars[i]}));
                continue;
            }
            // A '+' not followed by another '+' becomes an AND token of its own; a doubled one
            // starts a like term.
            if (queryChars[i] == '+' && (i + 1 >= queryChars.length || queryChars[i + 1] != '+')) {
                tokens.add(new String(new char[]{queryChars[i]}));
                continue;
            }
            if (queryChars[i] == '-' && (i + 1 >= queryChars.length || queryChars[i + 1] != '-')) {
                tokens.add(new String(new char[]{queryChars[i]}));
                continue;
            }
            startPos = i;
            // numDigits counts the token's digits so far, so the dash of a year range can be
            // recognized after four digits.
            int numDigits = Character.isDigit(queryChars[i])?1:0;
            inloop:
            for (i++; i < queryChars.length; i++) {
                if (Character.isWhitespace(queryChars[i]) && !inQuotes) {
                    break inloop;
                }
                // For like terms, "++3" stays one token, "++beach" splits into "++" and "beach",
                // and "++@ann" stays whole because the '@' clears the flag.
                if ((i == startPos + 1) && ((queryChars[startPos] == '+' && queryChars[i] == '+') ||
                                            (queryChars[startPos] == '-' && queryChars[i] == '-'))) {
                    likeQuery = true;
                } else if ((i == startPos + 2) && likeQuery && queryChars[i]=='@') {
                    likeQuery=false;
                } else {
                    if(Character.isDigit(queryChars[i])){
                        ++numDigits;
                    }else if(likeQuery){
                        // End of -- or ++ tag for next start
                        break inloop;
                    }
                    // The empty branch keeps the '-' inside the token when four digits come before
                    // it and four digits after it that end the string or precede a bracket, sign
                    // or whitespace. A '-' or '+' right after '#' also stays, so "#-beach" is one
                    // token.
                    if (queryChars[i] == '-' && numDigits == 4
                        && ((i + 4 < queryChars.length)
                        && Character.isDigit(queryChars[i + 1])
                        && Character.isDigit(queryChars[i + 2])
                        && Character.isDigit(queryChars[i + 3])
                        && Character.isDigit(queryChars[i + 4])
                        && ((i + 4 == queryChars.length - 1) ||
                            (queryChars[i + 5] == '(' || queryChars[i + 5] == ')' || queryChars[i + 5] == '+' ||
                             queryChars[i + 5] == '-' || Character.isWhitespace(queryChars[i + 5]))))) {
                    } else if (queryChars[i - 1]=='#'&&(queryChars[i]=='-' ||queryChars[i]=='+' )){
                        // Allow jump out of #-Tag with -/+followed by space
                    }else if (startQuote != 0 && !inQuotes && queryChars[i] == '"') {
                        inQuotes = true;
                    } else if (queryChars[i] == ':' || queryChars[i] == '>' || queryChars[i] == '<' || queryChars[i] == ',') {
                        // A ':', '>', '<' or ',' records its position, so a '"' after it opens a
                        // quoted part in which whitespace no longer ends the token.
                        startQuote = i;
                    } else if (inQuotes && queryChars[i] == '"') {
                        startQuote = 0;
                        inQuotes = false;
                    } else if (startQuote == 0
                        && (queryChars[i] == '(' || queryChars[i] == ')' || queryChars[i] == '+' || queryChars[i] == '-')) {
                        // Outside quotes a bracket or sign ends the token, and that character is
                        // read again as the start of the next one.
                        break inloop;
                    }
                }
            }
            tokens.add(new String(queryChars, startPos, i - startPos));
            // Steps back one place so the outer loop's increment lands on the character that ended
            // the token.
            i--;
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Evaluates the search without loading photos and returns only the number of matching bits;
     * errors are logged and give 0.
     */
    public int getNumNewPhotosSince(String searchString,UserSession uSession) {
        int result=0;
        try{
            QueryResult qresult=loadBitSet(tokenizeQuery(searchString),uSession);
            result = qresult.getBits().cardinality();
        } catch (Exception ignore) {
            if( GenLog.isTracelevel(4)){
                GenLog.dumpException(ignore);
            }else{
                GenLog.dumpExceptionError("DbWrapper.getNumNewPhotosSince", ignore);
            }
        }
        return result;
    }

    /**
     * Maps each file name of the list to its photo number through the file name index, or to -1
     * when the name is not indexed; the array keeps the list's order.
     */
    public int[] loadPhotoIds(PicApportFotoList fotos) {
        long start=0;
        int[] result = new int[fotos.size()];
        ODocument doc;
        if(GenLog.isTracelevel(4)){
            start=System.currentTimeMillis();
        }
        for (int i = 0; i < fotos.size(); i++) {
            doc = getPhotoFileIndex(fotos.get(i));
            if(null!=doc){
                result[i]=getDocId(doc);
            }else{
                result[i]=-1;
            }
        }
        if(GenLog.isTracelevel(4)){
            GenLog.dumpInfoMessage("DbWrapper.loadPhotoIds for "+result.length+" photos in "+(System.currentTimeMillis()-start)+" millis.");
        }
        return result;
    }

    /**
     * likeCommand 0 sets the rating to 0, 1 sets it to 1, and any other value toggles the like.
     * The saved record is also exported, and the new like count and the user's like state go into
     * statusJson when it is given.
     */
    public void updateLike(String uid, int photoNumber, JSONObject statusJson, int likeCommand) {
        Usertags utags = new Usertags(createRecIdStringPhoto(photoNumber),uid);
        utags.loadFromDatabase(database);
        switch(likeCommand){
            case 0:
                utags.setRating(0);
                break;
            case 1:
                utags.setRating(1);
                break;
            default:
                utags.toggleLike();
                break;
        }
        int likes=updateUserTags(utags,true);
        if(null!=statusJson){
            statusJson.put("newCount",likes);
            statusJson.put("iLike",utags.isLiked());
        }
        PicApportStatus.getInstance().updateUpdateFotos();
    }

    /**
     * After the creation date of a photo changed, the oldest/newest photo dates of its folder
     * record are recomputed from the folder's photos.
     */
    public void checkForTimelineUpdate(Date oldDate, ODocument photoDocument) {
        // The folder record is looked up by the absolute path of the photo's parent directory.
        File dir = new File(photoDocument.field(Field.PHOTO_FILE_NAME.getName()).toString()).getParentFile();
        String dirName = PicApportUtil.getAbsolutePath(dir);
        List<ODocument> dirDocs = database.query(new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY), dirName);
        // Nothing is recomputed when the folder has no record or the creation date did not
        // actually change.
        if (dirDocs.isEmpty() || oldDate.equals(photoDocument.field(Field.PHOTO_CREATION_DATE.getName()))) {
            return;
        }
        DirectoryStatistic statistic = new DirectoryStatistic(dirName);
        List<ODocument> photos = database.query(new OSQLSynchQuery<ODocument>("select from Photo where fileName between ? and ?"), dirName + File.separator, dirName + File.separator + '\uffff');
        for (ODocument doc : photos) {
            if (dir.equals(new File(doc.field(Field.PHOTO_FILE_NAME.getName()).toString()).getParentFile())) {
                statistic.update(doc);
            }
        }
        // Both dates are set on the same folder document, and the save chained on the second call
        // stores both.
        dirDocs.get(0).field(Field.DIRECTORY_OLDEST_PHOTO.getName(), statistic.getOldestPhotoDate());
        dirDocs.get(0).field(Field.DIRECTORY_NEWEST_PHOTO.getName(), statistic.getNewestPhotoDate()).save();
    }
}

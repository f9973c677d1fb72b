package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.util.List;

/**
 * The tags and the like of one user for one photo. Field tags holds the tags, for "##tag" across
 * all users; tagsUser holds each word of them as "uid#word", for "#tag" of one user. Both are kept
 * in lower case: query tokens are lower-cased and these full-text indexes compare case-sensitively.
 * rating is 1 when the user likes the photo, else 0; likes mirrors it as a boolean. A record
 * without like and tags is deleted.
 */
public class Usertags {

    public static final String CLASSNAME_USERTAGS = Usertags.class.getSimpleName();

    /** Characters splitting words in the full-text indexes, so "#tag" finds each word of a tag. */
    private static final String WORD_SEPARATORS = "[\\s:;,.|+*/\\\\=!?\\[\\]()'\"]+";

    private final String lPhoto;
    private final String userId;
    private Integer rating = 0;
    private String tags;
    private ODocument document;

    /**
     * @param lPhoto record id of the photo, e.g. "#9:42"
     * @param uid the user
     */
    public Usertags(String lPhoto, String uid) {
        this.lPhoto = lPhoto;
        this.userId = uid;
    }

    /** Loads the user's record for the photo, if there is one. */
    public void loadFromDatabase(ODatabaseDocumentTx db) {
        document = findDocument(db);
        if (document != null) {
            rating = document.field(Field.USERTAGS_RATING.getName());
            tags = document.field(Field.USERTAGS_TAGS.getName());
        }
    }

    private ODocument findDocument(ODatabaseDocumentTx db) {
        List<ODocument> entries = db.query(new OSQLSynchQuery<ODocument>(DbWrapper.SELECT_USERTAGS_IS_TAGGED_BY), userId, lPhoto);
        return entries.isEmpty() ? null : db.load(((OIdentifiable) entries.get(0).field("rid")).getIdentity());
    }

    /**
     * Creates, saves or deletes the record (a record not loaded before is looked up, so it is
     * overwritten), recounts the photo's likes and, if asked, queues the export of the user's tag
     * file.
     *
     * @return the photo's number of likes
     */
    public int updateToDatabase(ODatabaseDocumentTx db, boolean exportToFile) {
        if (document == null) {
            document = findDocument(db);
        }
        if (!isLiked() && getTagsAsList().isEmpty()) {
            if (document != null) {
                document.delete();
                document = null;
            }
        } else {
            if (document == null) {
                document = new ODocument(CLASSNAME_USERTAGS);
                document.field(Field.USERTAGS_LPHOTO.getName(), lPhoto);
                document.field(Field.USERTAGS_USERID.getName(), userId);
            }
            document.field(Field.USERTAGS_RATING.getName(), isLiked() ? 1 : 0);
            document.field(Field.USERTAGS_LIKE.getName(), isLiked());
            document.field(Field.USERTAGS_TAGS.getName(), tags);
            document.field(Field.USERTAGS_TAGSUSER.getName(), createTagsUser());
            document.save();
        }
        int likes = updateLikes(db, lPhoto);
        if (exportToFile) {
            UserManager.getInstance().exportUserTags(userId);
        }
        return likes;
    }

    /**
     * Counts the likes of all users for the photo and stores the count in the photo's likes field.
     *
     * @return the count
     */
    public static int updateLikes(ODatabaseDocumentTx db, String lPhoto) {
        List<ODocument> count = db.query(new OSQLSynchQuery<ODocument>(DbWrapper.SELECT_USERTAGS_NUM_LIKES), lPhoto);
        int likes = ((Number) count.get(0).field("count")).intValue();
        ODocument photo = db.load(new ORecordId(lPhoto));
        if (photo != null) {
            photo.field(Field.PHOTO_LIKES.getName(), likes);
            photo.save();
        }
        return likes;
    }

    private String createTagsUser() {
        StringBuilder sb = new StringBuilder();
        for (String tag : getTagsAsList()) {
            for (String word : tag.split(WORD_SEPARATORS)) {
                if (word.length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(userId.toLowerCase()).append('#')
                        .append(PicApportUtil.translateKeyForNls(word, true));
                }
            }
        }
        return sb.toString();
    }

    public String getTags() {
        return tags == null ? "" : tags;
    }

    public void setTags(String tags) {
        this.tags = tags == null ? null : tags.toLowerCase();
    }

    /** The tags in the form the user-tag editor writes them (TagList of user tags). */
    public List<String> getTagsAsList() {
        return new TagList(tags, true, true).toStringList();
    }

    /** Any rating above 0 is a like. */
    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void toggleLike() {
        rating = isLiked() ? 0 : 1;
    }

    public boolean isLiked() {
        return rating != null && rating > 0;
    }

    /**
     * Where a user's tags are saved before they are deleted.
     *
     * @param createDir true to create the folder
     */
    public static File getUtBackupFile(String uid, boolean createDir) {
        return fileInTagSubdir("backup", uid, createDir);
    }

    /**
     * The file "importusertags uid" reads.
     *
     * @param createDir true to create the folder
     */
    public static File getUtImportFile(String uid, boolean createDir) {
        return fileInTagSubdir("import", uid, createDir);
    }

    private static File fileInTagSubdir(String subdir, String uid, boolean createDir) {
        File tagFile = UserManager.getInstance().getUserTagFile(uid);
        File dir = new File(tagFile.getParentFile(), subdir);
        if (createDir) {
            dir.mkdirs();
        }
        return new File(dir, tagFile.getName());
    }
}

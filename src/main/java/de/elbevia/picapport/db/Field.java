/*
 * Describes each database property of the three classes as one enum constant: name, OrientDB type,
 * mandatory flag and at most one index spec. The index spec is either a typed index, which
 * DbSchema names idx plus the property name, or a complete SQL statement run as given. The three
 * arrays pick and order the constants per class, and DbSchema walks them in that order. A constant
 * missing from its array gets no property, and an SQL index must sit on a field listed after every
 * property it names. Names such as lastUpdate, title and rating repeat across classes, each within
 * its own class.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.metadata.schema.OClass.INDEX_TYPE;
import com.orientechnologies.orient.core.metadata.schema.OType;

public enum Field {

    // Photo fields
    PHOTO_FILE_NAME("fileName",OType.STRING,true, INDEX_TYPE.UNIQUE),
    PHOTO_LAST_UPDATE("lastUpdate",OType.DATETIME,true),
    PHOTO_THUMB("thumb",OType.BINARY,false),
    PHOTO_CREATION_DATE("creationDate",OType.DATETIME,true, INDEX_TYPE.NOTUNIQUE),
    PHOTO_CREATION_YEAR("creationYear",OType.INTEGER,true, INDEX_TYPE.NOTUNIQUE),
    /**
     * collate ci makes this full-text index ignore case; the statement itself names it idxtitle
     * rather than following the idx rule.
     */
    PHOTO_TITLE("title",OType.STRING,false,"create index idxtitle on Photo (title collate ci) FULLTEXT"),
    PHOTO_RATING("rating",OType.INTEGER,true, INDEX_TYPE.NOTUNIQUE),
    PHOTO_KEYWORDS("keywords",OType.STRING,false,"create index idxkeywords on Photo (keywords collate ci) FULLTEXT"),
    PHOTO_PERSONS("persons",OType.STRING,false,"create index idxpersons on Photo (persons collate ci) FULLTEXT"),
    PHOTO_SOFTWARE("software",OType.STRING,false),
    PHOTO_MAKE("make",OType.STRING,false),
    PHOTO_MODEL("model",OType.STRING,false),
    PHOTO_EXPOSURE_TIME("exposureTime",OType.STRING,false),
    PHOTO_ISO_SPEED("isoSpeed",OType.STRING,false),
    PHOTO_FOCAL_LENGTH("focalLength",OType.STRING,false),  
    PHOTO_APERTURE_VALUE("apertureValue",OType.STRING,false),
    PHOTO_TEXT_SEARCH("textSearch",OType.STRING,false, INDEX_TYPE.FULLTEXT),
    PHOTO_WIDTH("width",OType.INTEGER,false),
    PHOTO_HEIGHT("height",OType.INTEGER,false),
    PHOTO_LENS("lens",OType.STRING,false),
    PHOTO_FINGERPRINT("fingerprint",OType.STRING,false, INDEX_TYPE.NOTUNIQUE),
    PHOTO_DESCRIPTION("description",OType.STRING,false),
    PHOTO_IMPORTED_DATE("importDate",OType.DATETIME,true, INDEX_TYPE.NOTUNIQUE),
    PHOTO_SUBSTITUTE("substitute",OType.STRING,false),
    PHOTO_LIKES("likes",OType.INTEGER,true, INDEX_TYPE.NOTUNIQUE),
    PHOTO_LATITUDE("latitude",OType.DOUBLE,false),
    /**
     * The spatial index covers latitude and longitude together, so it is attached to longitude,
     * which follows latitude in PHOTO_FIELDS. ignoreNullValues leaves photos without coordinates
     * out of the index.
     */
    PHOTO_LONGITUDE("longitude",OType.DOUBLE,false, "CREATE INDEX idxlocation ON Photo(latitude,longitude) SPATIAL ENGINE LUCENE METADATA {ignoreNullValues: true}"),
    PHOTO_ID("photoId",OType.STRING,false, INDEX_TYPE.NOTUNIQUE),
    PHOTO_PROJECTION_TYPE("projectionType",OType.STRING,false),
    PHOTO_FUZZY_SEARCH("fuzzySearch",OType.STRING,false, INDEX_TYPE.FULLTEXT),
    PHOTO_METAFLAGS("metaflags",OType.INTEGER,false),

    // Directory fields
    DIRECTORY_NAME("directoryName",OType.STRING,true, INDEX_TYPE.UNIQUE),
    DIRECTORY_LAST_UPDATE("lastUpdate",OType.DATETIME,true),
    DIRECTORY_NUM_PHOTOS("numPhotos",OType.INTEGER,true),
    DIRECTORY_OLDEST_PHOTO("oldestPhoto",OType.DATETIME,true, INDEX_TYPE.NOTUNIQUE),
    DIRECTORY_NEWEST_PHOTO("newestPhoto",OType.DATETIME,true),
    DIRECTORY_TITLE("title",OType.STRING,false),
    DIRECTORY_THUMB("thumb",OType.BINARY,false),
    
    
    // Usertags fields
    USERTAGS_LPHOTO("lPhoto",OType.STRING,true),
    /**
     * This composite index is attached to userId, the second Usertags field, because lPhoto must
     * already exist; it allows one record per user and photo.
     */
    USERTAGS_USERID("userId",OType.STRING,true,"CREATE INDEX idxUtUserPhoto ON Usertags (userId, lPhoto) UNIQUE"),
    USERTAGS_RATING("rating",OType.INTEGER,true,"CREATE INDEX idxUtRating ON Usertags (userId, rating) NOTUNIQUE"),
    /**
     * Index over userId, lPhoto and likes, run from the likes field, which comes after the other
     * two in USERTAGS_FIELDS.
     */
    USERTAGS_LIKE("likes",OType.BOOLEAN,true,"CREATE INDEX idxUtLike ON Usertags (userId, lPhoto, likes) UNIQUE"),
    USERTAGS_TAGSUSER("tagsUser",OType.STRING,false, INDEX_TYPE.FULLTEXT),
    USERTAGS_TAGS("tags",OType.STRING,false, INDEX_TYPE.FULLTEXT);


    /**
     * Order here, not declaration order, sets creation order: width and height come before
     * textSearch, and latitude comes before longitude for the spatial index.
     */
    public static final Field[]    PHOTO_FIELDS     = new Field[] {PHOTO_FILE_NAME, PHOTO_LAST_UPDATE, PHOTO_THUMB, PHOTO_CREATION_DATE,
                                                        PHOTO_CREATION_YEAR, PHOTO_TITLE, PHOTO_RATING, PHOTO_KEYWORDS, PHOTO_PERSONS,
                                                        PHOTO_SOFTWARE, PHOTO_MAKE, PHOTO_MODEL, PHOTO_EXPOSURE_TIME, PHOTO_ISO_SPEED,
                                                        PHOTO_FOCAL_LENGTH, PHOTO_APERTURE_VALUE, PHOTO_WIDTH, PHOTO_HEIGHT, PHOTO_TEXT_SEARCH,
                                                        PHOTO_LENS, PHOTO_FINGERPRINT, PHOTO_DESCRIPTION, PHOTO_IMPORTED_DATE,
                                                        PHOTO_SUBSTITUTE, PHOTO_LIKES, PHOTO_LATITUDE, PHOTO_LONGITUDE, PHOTO_ID,
                                                        PHOTO_PROJECTION_TYPE, PHOTO_FUZZY_SEARCH, PHOTO_METAFLAGS };
    public static final Field[]    DIRECTORY_FIELDS = new Field[] {DIRECTORY_NAME, DIRECTORY_LAST_UPDATE, DIRECTORY_NUM_PHOTOS,
                                                        DIRECTORY_OLDEST_PHOTO, DIRECTORY_NEWEST_PHOTO, DIRECTORY_TITLE, DIRECTORY_THUMB, 
                                                       };
    /**
     * lPhoto comes first because the SQL indexes on the next three fields all name it or userId.
     */
    public static final Field[]    USERTAGS_FIELDS  = new Field[] {USERTAGS_LPHOTO, USERTAGS_USERID, USERTAGS_RATING, USERTAGS_LIKE,
                                                        USERTAGS_TAGSUSER, USERTAGS_TAGS
                                                        };
    
    private final String         name;
    private final OType          oType;
    private final boolean        mandatory;
    private final INDEX_TYPE     indexType;
    private final String         indexCreateString;


    private Field(String name, OType oType, boolean mandatory) {
        // The cast picks the INDEX_TYPE constructor; a bare null would match both four-argument
        // constructors and would not compile.
        this(name, oType, mandatory, (INDEX_TYPE) null);
    }

    /**
     * Typed-index constructor; indexCreateString is forced to null so DbSchema creates only this
     * index.
     */
    private Field(String name, OType oType, boolean mandatory, INDEX_TYPE indexType) {
        this.name      = name;
        this.oType     = oType;
        this.mandatory = mandatory;
        this.indexType = indexType;
        this.indexCreateString = null;
    }

    /**
     * SQL-index constructor; indexType is null so only the statement runs.
     */
    private Field(String name, OType oType, boolean mandatory, String indexCreateString) {
        this.name      = name;
        this.oType     = oType;
        this.mandatory = mandatory;
        this.indexType = null;
        this.indexCreateString = indexCreateString;
    }
    
    public String getName() {
        return name;
    }

    public OType getType() {
        return oType;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Null when the field has no typed index, which tells DbSchema to skip the derived idx index.
     */
    public INDEX_TYPE getIndexType() {
        return indexType;
    }

    /**
     * Null unless the field carries its own SQL index statement.
     */
    public String getIndexCreateString() {
        return indexCreateString;
    }
    

}

/*
 * Builds the OrientDB schema of an empty database. It creates one class per model class (Photo,
 * Directory, Usertags), each with one cluster and default cluster selection. Each class then gets
 * the properties and indexes listed in its Field array. Field order sets creation order, so a
 * composite index given as an SQL string runs only after every property it names exists. The
 * META_FIELD constants are only key strings here; nothing in this file reads or writes them.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.sql.executor.OResultSet;

import net.essc.util.GenLog;

public class DbSchema { 
    
    /**
     * Cluster names are the lower-cased class names; for example, Directory gives directory.
     */
    public static final String DEFAULT_CLUSTER_PHOTOS             = Photo.CLASSNAME_PHOTO.toLowerCase(); 
    public static final String DEFAULT_CLUSTER_DIRECTORIES        = Directory.CLASSNAME_DIRECTORY.toLowerCase(); 
    public static final String DEFAULT_CLUSTER_USERTAGS           = Usertags.CLASSNAME_USERTAGS.toLowerCase(); 
    public static final String META_FIELD_DB_CREATED              = "picapport-version-db-created";
    public static final String META_FIELD_DB_VERSION              = "picapport-db-version";
    public static final String META_FIELD_DB_IMPORT_REQUIRED      = "picapport-import-required";
    public static final String META_FIELD_DB_FUZZY_VERSION        = "picapport-fuzzy-search-version";
    
     /** Erzeuge Tabellenstrukture in einer leeren Datenbank
      */
    public static void createSchema(ODatabaseSession db) {
        
        OSchema   schema   = db.getMetadata().getSchema();
  
        // The classes are built one after another, and each one gets all of its properties and
        // indexes before the next class is created.
        OClass    photoTable = createPicApportDefaultClass( db, schema, Photo.class);       
        createSchema( db, photoTable, Field.PHOTO_FIELDS);
        
        OClass    directoryTable = createPicApportDefaultClass( db, schema, Directory.class);       
        createSchema( db, directoryTable, Field.DIRECTORY_FIELDS);
       
        OClass    usertagsTable = createPicApportDefaultClass( db, schema, Usertags.class);       
        createSchema( db, usertagsTable, Field.USERTAGS_FIELDS);
        
        // Reloads the schema so that later reads through this session see the classes and indexes
        // just added.
        db.getMetadata().getSchema().reload();
    }
    
    /**  Create the table for the given model class with default cluster selection
     * @param modelClass
     * @return the created class
     */
    private static OClass createPicApportDefaultClass( ODatabaseSession db, OSchema schema, Class modelClass ) {

        String    className = modelClass.getSimpleName();
        // The class name is the model's simple name, which the SQL index strings in Field rely on
        // (on Photo, on Usertags); the 1 asks for a single cluster.
        OClass    oc = schema.createClass(className, 1, null);
       
        // The command's result set is opened only to be closed by try-with-resources; nothing is
        // read from it.
        try (OResultSet    result = db.command("ALTER CLASS "+className+" CLUSTERSELECTION default")) {
        }

        return oc;
    }
    
    /**
     * Adds one property per field in array order and sets its mandatory flag, then adds that
     * field's index if it has one. A field carries either a typed index or an SQL string, never
     * both, because each Field constructor sets one and nulls the other.
     */
    private static void createSchema( ODatabaseSession db, OClass    oc, Field[]  fieldset ) {

        for( Field field: fieldset) {

            String    idxName=null;
            OProperty property = oc.createProperty(field.getName(), field.getType()).setMandatory( field.isMandatory() );
            if ( field.getIndexType() != null) {
                // The derived name is idx plus the property name; for example, fileName gives
                // idxfileName.
                idxName = "idx"+field.getName();
                oc.createIndex(idxName, field.getIndexType(), field.getName());
            }
            if ( field.getIndexCreateString() != null) {
                // The raw SQL may name other properties, as the Photo location index names
                // latitude and longitude, so those must come earlier in the array.
                try (OResultSet    result = db.command( field.getIndexCreateString())) {
                }
                
            }

            // The debug text is only assembled when GenLog reports trace level 4, so the
            // concatenation costs nothing otherwise.
            if( GenLog.isTracelevel(4)) {
                String    info = "DbSchema.createSchema: "+oc.toString()+"."+property.toString()
                            +(field.isMandatory() ? " mantadory" : " may be null")
                            +(idxName != null ? " Index Name="+idxName : "")
                            +(field.getIndexCreateString() != null ? " ("+field.getIndexCreateString()+")" : "");
                GenLog.dumpDebugMessage( info );
            }
        }
    }
    
}

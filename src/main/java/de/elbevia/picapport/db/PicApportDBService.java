package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.OPartitionedDatabasePool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.essc.util.FileUtil;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;

/**
 *
 * Mainclass for database-services<br>
 * It handles all db-tasks like create, start, stop and delete the database
 *
 *
 */

public class PicApportDBService {

    //picapport Database-Version
    private static final String DB_VERSION = "2.2.26";
    //db directory under PicApport-home
    private static final String DB_DIRNAME = "db";
    //db storage type
    private static final String DB_STORAGE_TYPE = "plocal:";
    private static final String DB_CONFIG_DUMP = "dbconfig.txt";

    private static final String USER_DEFAULT = "admin";
    private static final String PASSWORD_DEFAULT = "admin";
    //picapport-properties set at init-time
    private PicApportProperties props;

    //name of the database instance
    private String dbName;


    //true if the database has been successfully started
    private boolean isInitialized = false;

    //thread-pool for concurrent preload thumbnails instances
    private ExecutorService thumbPrefetchExecutor = null;

    //true while the first directory scan of a newly created database is running
    private volatile boolean dbHasBeenCreated = false;

    //Databasepool
    private volatile OPartitionedDatabasePool oPartitionedDatabasePool = null;

    private static PicApportDBService instance;

    public static PicApportDBService getInstance(){
        return instance;
    }

    private static void setGlobalInstance(PicApportDBService instance){
        PicApportDBService.instance = instance;
    }

    public PicApportDBService(){
        // Enforces a single service; a second construction throws until stopAndDeleteDatabase
        // clears the global instance.
        if (getInstance() != null){
            throw new RuntimeException("Only one instance of " + PicApportDBService.class.getSimpleName() + " allowed.");
        }
        setGlobalInstance(this);
    }


    public boolean startDatabase(PicApportProperties properties){
        return startDatabase(properties, false);
    }
    /**
     * installs and starts the database
     *
     * @return true if the database has been created
     */
    public boolean startDatabase(PicApportProperties props, boolean forceRecreate) {
        this.props = props;

        // Global configuration must be set before any database or pool is opened so the settings
        // take effect.
        setDbConfig();
        File dbHome;
        //create db directory under picapport-home if not exists
        File dbDir = props.getFileInPicApportHome(DB_DIRNAME);
        // Changing DB_VERSION renames this directory, for example db/db_2_2_26 (OrientDB allows no
        // dots in database names), so existing databases of an older version are discarded and
        // rebuilt from scratch.
        File dbVersionDir = new File(PicApportUtil.getAbsolutePath(dbDir) + File.separator + DB_DIRNAME + "_" + DB_VERSION.replace('.', '_'));

        boolean createNewDb = false;

        //recovering
        File dbProblemIndicatorFile = getDbProblemIndicatorFile();
        if (dbDir.exists()) {
            //delete db directory if db problem indicator file exists
            if (dbProblemIndicatorFile.exists()){
                GenLog.dumpErrorMessage("PicApportDBService.recoverProblem: Database aborted on last Server startup.");
                FileUtil.deleteDir(dbDir);
            }
            //delete directory if database version has changed
            if (!dbVersionDir.exists()) {
                GenLog.dumpFormattedMessage("PicApportDBService.removeOldDatabaseVersion in: " + dbDir.getAbsolutePath());
                FileUtil.deleteDir(dbDir);
            }
        }
        if (!dbDir.exists()) {
            GenLog.dumpFormattedMessage("PicApportDBService.createDatabaseDirectory: " + dbDir.getAbsolutePath());
            dbDir.mkdir();
        }

        //create an indicator file that we have a problem that we hope to solve on next startup
        //we will remove this indicator if we can successfully finish the database startup
        createDBproblemIndicatorFile();


        //use the version directory as our database
        dbHome = dbVersionDir;


        //create a new database if the version directory does not exist
        createNewDb = !dbHome.exists();
        // Forward slashes are used on every platform, e.g. C:\pa\db\db_2_2_26 becomes
        // plocal:C:/pa/db/db_2_2_26.
        dbName = DB_STORAGE_TYPE + PicApportUtil.getAbsolutePath(dbHome);
        dbName = StringUtil.substString(dbName, "\\", "/");
        GenLog.dumpFormattedMessage("PicApportDBService.startDatabase:" + dbName);

        if (!createNewDb) {
            //db exists => check version
            ODatabaseDocumentTx db = getPooledDbInstance();
            // A failed lookup yields "unknown version", which never matches DB_VERSION, so an
            // unreadable database is recreated.
            String dbVersion = getDatabaseVersion(db);
            if (forceRecreate || !DB_VERSION.equals(dbVersion)
                    ) {
                GenLog.dumpWarningMessage("PicApportDBService.startDatabase: Database version changed. Database will be recreated. DBV=" + dbVersion + ", PICV=" + DB_VERSION);
                db.drop();
                // The pool still refers to the dropped database; closing it lets getDbPool build a
                // fresh pool on next use.
                closeDbPool();
                createNewDb = true;
            } else {
                GenLog.dumpFormattedMessage("PicApportDBService.startDatabase: Database version=" + dbVersion);
                db.close();
            }
        }

        if (createNewDb) {
            // A new database must be created with a direct instance before the pool can open it.
            ODatabaseDocumentTx db = new ODatabaseDocumentTx(dbName);
            createDBSchema(db);
            db.close();
        }

        //we could successfully create the database we can remove the db problem indicator file
        removeDBproblemIndicatorFile();

        //dump current db configuration
        dumpDbConfig();

        // Created last, so execute drops tasks submitted before startup completes.
        thumbPrefetchExecutor = Executors.newCachedThreadPool();
        isInitialized = true;

        // True tells the caller that a full first directory scan is pending.
        return createNewDb;
    }

    /**
     * @return handle to db problem indicator file
     */
    private File getDbProblemIndicatorFile(){
        // Reads the global properties rather than the field, so the path does not depend on
        // startDatabase having set props.
        PicApportProperties props = PicApportProperties.getInstance();
        File dbDir = props.getFileInPicApportHome(DB_DIRNAME);
        return new File(PicApportUtil.getAbsolutePath(dbDir) + File.separator + "dbproblemindicator.txt");
    }

    /**
     * creates an indicator for db problems
     *
     * the intention for this indicator is to recover the database on a server startup (not DbService startup so it has to
     * be stored in the file-system)
     * we will remove this indicator if we can successfully finish the database startup
     */
    private void createDBproblemIndicatorFile(){
        try {
            getDbProblemIndicatorFile().createNewFile();
        }
        catch (IOException e){
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.createDBproblemIndicatorFile", e);
            }
        }
    }

    /**
     * removes the indicator for db problems
     *
     * the intention for this indicator is to recover the database on a server startup (not DbService startup so it has to
     * be stored in the file-system)
     * we will remove this indicator if we can successfully finish the database startup
     */
    private void removeDBproblemIndicatorFile(){
        try {
            getDbProblemIndicatorFile().delete();
        }
        catch (Exception e){
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.removeDBproblemIndicatorFile", e);
            }
        }
    }

    /**
     * dumps the current db configuration
     */
    private void dumpDbConfig() {
        PrintStream dumpStream = null;
        try {
            File configDumpFile = new File(PicApportUtil.getAbsolutePath(props.getFileInPicApportHome(DB_DIRNAME)) + File.separator + DB_CONFIG_DUMP);
            dumpStream = new PrintStream(configDumpFile);
            // Overwrites db/dbconfig.txt on every start; a failure is only logged and does not
            // stop startup.
            OGlobalConfiguration.dumpConfiguration(dumpStream);
        } catch (Exception e) {
            GenLog.dumpException(e);
        } finally {
            if (dumpStream != null) {
                dumpStream.close();
            }
        }

    }




    /**
     * stops the database
     */
    public void stopDatabase() {
        try {
            // shutdownNow interrupts running prefetch tasks, and later execute calls are ignored
            // once the field is null.
            thumbPrefetchExecutor.shutdownNow();
            thumbPrefetchExecutor = null;
        }
        catch (Exception e){
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.stopDatabasePrefetchExecutor", e);
            }
        }
        try {
            if (GenLog.isTracelevel(3)){
                GenLog.dumpInfoMessage("PicApportDBService.stopDatabase:");
            }
            // Cleared before closing the pool, so the service reports itself as not initialized
            // even if closing fails.
            this.isInitialized = false;
            closeDbPool();
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.stopDatabase", e);
            }
        }
    }

    /**
     * deletes all data and clear global instance
     */
    public void stopAndDeleteDatabase(){
        stopDatabase();
        ODatabaseDocumentTx db = null;
        try {
            // stopDatabase closed the pool, so this lazily opens a new one just to drop the
            // database, and the instance must be bound to this thread first.
            db = getPooledDbInstance();
            db.activateOnCurrentThread();
            db.drop();
        }
        finally {
            // Cleared even if dropping fails, so a new PicApportDBService can be constructed
            // afterwards; the pool opened for the drop is closed.
            closeDbPool();
            instance = null;
        }
    }

    /**
     * if the indexer is still performing initial work
     * (indexing all directories of a newly created database)
     *
     * @return true if indexer will be busy
     */
    public boolean isInFirstDirScan() {
        return dbHasBeenCreated;
    }

    /**
     * marks the first directory scan as completed
     */
    public void setFirstDirScanCompleted() {
        setDbHasBeenCreated(false);
    }

    private void setDbHasBeenCreated(boolean dbHasBeenCreated) {
        this.dbHasBeenCreated = dbHasBeenCreated;
    }

    public DbWrapper getDbWrapper() {
        return new DbWrapper(getPooledDbInstance());
    }

    private void setDbConfig() {
        Map<String, Object> dbconfig = new HashMap<String, Object>();

        //always tell db to force index-rebuild if database has been badly closed
        dbconfig.put("index.auto.rebuildAfterNotSoftClose", true);

        OGlobalConfiguration.setConfiguration(dbconfig);
        /*
         *   set database config if config-file exist in picappport-home
         */
        FileInputStream dbconfigFis = null;

        try {
            File propFile = new File(props.getPicApportHome().getAbsolutePath() + File.separator + "orientdb.properties");
            if (propFile.exists()) {
                GenLog.dumpInfoMessage("PicApportDBService.setDbConfig.setDbConfig:" + PicApportUtil.getAbsolutePath(propFile));
                Properties dbProperties = new Properties();
                dbconfigFis = new FileInputStream(propFile);
                dbProperties.load(dbconfigFis);

                // Values loaded from the properties file are Strings, not typed values.
                Map<String, Object> dbconfigCustom = new HashMap<String, Object>((Map) dbProperties);
                OGlobalConfiguration.setConfiguration(dbconfigCustom);
            }
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        } finally {
            if (dbconfigFis != null) {
                try {
                    dbconfigFis.close();
                } catch (IOException ex) {
                    //nothing to do
                }
            }
        }

        if (GenLog.isTracelevel(4)){
            GenLog.dumpDebugMessage("PicApportDBService.setDbConfig: ----- start dump db-configuration -----");
            OGlobalConfiguration.dumpConfiguration(System.out);
            GenLog.dumpDebugMessage("PicApportDBService.setDbConfig: ----- end dump db-configuration -----");
        }
    }

    /**
     * get global OPartitionedDatabasePool
     * @return the database pool, created on first use
     */
    private synchronized OPartitionedDatabasePool getDbPool(){
        // Created lazily from dbName, so startDatabase must have set dbName before the first call;
        // closeDbPool resets it for re-creation.
        if (oPartitionedDatabasePool == null){
            oPartitionedDatabasePool = new OPartitionedDatabasePool(dbName, USER_DEFAULT, PASSWORD_DEFAULT);
        }
        return oPartitionedDatabasePool;
    }

    private void closeDbPool(){
        if (oPartitionedDatabasePool != null){
            oPartitionedDatabasePool.close();
            oPartitionedDatabasePool = null;
        }
    }

    /**
     * gets a database instance
     * @return connection
     */
    public ODatabaseDocumentTx getPooledDbInstance(){
        return getDbPool().acquire();
    }

    private String getDatabaseVersion(ODatabaseDocumentTx db) {
        try {
            // The "picapport" dictionary entry written by insertMetaData holds all metadata
            // fields.
            ORecord picapport = db.getDictionary().get("picapport");
            ODocument doc = picapport.getRecord();
            return doc.field("picapport-db-version").toString();
        } catch (Exception ex) {
            return "unknown version";
        }
    }


    protected void clearUsertagImportRequired(ODatabaseDocumentTx db) {
        try {
            ORecord picapport = db.getDictionary().get("picapport");
            ODocument doc = picapport.getRecord();

            doc.field("picapport-import-required", false);
            doc.save();
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(ex);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.clearUsertagImportRequired", ex);
            }
        }
    }

    protected boolean isUsertagImportRequired(ODatabaseDocumentTx db) {
        try {
            ORecord picapport = db.getDictionary().get("picapport");
            ODocument doc = picapport.getRecord();

            // A missing entry or a null field fails here and falls through to the catch, which
            // answers true.
            return (Boolean) doc.field("picapport-import-required");
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)){
                GenLog.dumpException(ex);
            }
            else {
                GenLog.dumpExceptionError("PicApportDBService.isUsertagImportrequired", ex);
            }
            // Any failure is treated as an import being required.
            return true;
        }
    }

    private void insertMetaData(ODatabaseDocumentTx db) {

        ODocument doc = new ODocument();
        // These three fields form the metadata record read by the version and import checks.
        doc.field("picapport-version-db-created", PicApport.getVersionString());
        doc.field("picapport-db-version", DB_VERSION);
        doc.field("picapport-import-required", true);


        //insert meta-data into db; a document without class must be saved to a cluster first
        db.save(doc, "default");
        db.getDictionary().put("picapport", doc);
    }

    private void createDBSchema(ODatabaseDocumentTx db) {
        db.create();
        DbSchema.createSchema(db);
        insertMetaData(db);
        // Marks the first directory scan as pending until setFirstDirScanCompleted is called.
        setDbHasBeenCreated(true);
    }



    /**
     * run given task in thumbPrefetchExecutor
     * @param task to be run
     */
    public void execute(Runnable task){
        // Tasks are silently dropped before startDatabase finishes or after stopDatabase.
        if (thumbPrefetchExecutor != null){
            thumbPrefetchExecutor.execute(task);
        }
    }

}

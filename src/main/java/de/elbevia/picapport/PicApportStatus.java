package de.elbevia.picapport;

import de.elbevia.picapport.db.PicApportDBService;

import net.essc.util.GenLog;

/**
 * Run-time counters of the server: photos inserted and updated, database service runs, and the
 * state of the user tags.
 */
public class PicApportStatus {

    private static final PicApportStatus instance = new PicApportStatus();

    private final long startTime = System.currentTimeMillis();
    private volatile int numInsertFotos = 0;
    private volatile int numUpdateFotos = 0;
    private volatile int numPhotosChecked = 0;
    private volatile int numPhotosRemoved = 0;
    private volatile long dbServiceStart = 0;
    private volatile boolean userTagsInitialized = false;

    public static PicApportStatus getInstance( ) {
        return instance;
    }

    public synchronized void updateInsertFotos( ) {
        numInsertFotos++;
    }

    public synchronized void updateUpdateFotos( ) {
        numUpdateFotos++;
    }

    public synchronized void addPhotosChecked( int num ) {
        numPhotosChecked += num;
    }

    public synchronized void addPhotosRemoved( int num ) {
        numPhotosRemoved += num;
    }

    /**
     * Changes whenever photos were inserted, updated or removed (a removal counts as update), so
     * clients reload their cache.
     */
    public String getAppCacheVersion( ) {
        return startTime + "-" + numInsertFotos + "-" + numUpdateFotos;
    }

    /**
     * Starts a database service run: the per-run counters restart at 0.
     */
    public synchronized void startDbService( ) {
        dbServiceStart = System.currentTimeMillis();
        numPhotosChecked = 0;
        numPhotosRemoved = 0;
    }

    public void stopDbService( ) {
        GenLog.dumpFormattedMessage( "DbService: " + numPhotosChecked + " photos checked, " + numPhotosRemoved
                + " removed in " + ( System.currentTimeMillis() - dbServiceStart ) + "ms." );
    }

    public boolean isUserTagsInitialized( ) {
        return userTagsInitialized;
    }

    public void setUserTagsInitialized( boolean userTagsInitialized ) {
        this.userTagsInitialized = userTagsInitialized;
    }

    /**
     * @return true while the first directory scan of a newly created database runs
     */
    public boolean isInInitialDbBuild( ) {
        PicApportDBService dbs = PicApportDBService.getInstance();
        return dbs != null && dbs.isInFirstDirScan();
    }

    public String getInitialBuildMessage( ) {
        return "Initial database build: " + numInsertFotos + " photos inserted, " + numPhotosChecked + " checked.";
    }
}

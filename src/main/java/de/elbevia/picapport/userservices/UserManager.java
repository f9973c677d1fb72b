package de.elbevia.picapport.userservices;

import de.elbevia.picapport.userservices.ccum.CcUserManager2;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import net.essc.util.GenLog;

/**
 * Users, their sign-in and their user-tag files. The users come from the sign-in service
 * (getCcum()); each user's tags are exported to {@code <home>/usertags/<uid>.json}. Users whose
 * tags changed wait in a queue until the database service exports them.
 */
public class UserManager {

    public static final String DIRECTORY_USERTAGS = "usertags";

    private static UserManager instance;

    private CcUserManager2 ccum;
    private File userTagDir;
    private final Set<String> exportQueue = new LinkedHashSet<>();
    private final Map<String, ReentrantLock> fileLocks = new ConcurrentHashMap<>();

    public static UserManager getInstance() {
        return instance;
    }

    public static void setGlobalInstance(UserManager manager) {
        instance = manager;
    }

    /**
     * Reads the users of the home folder (see CcUserManager2 for the file).
     */
    public void init(File home) throws IOException {
        ccum = new CcUserManager2(new File(home, CcUserManager2.USERS_FILE));
        userTagDir = new File(home, DIRECTORY_USERTAGS);
        GenLog.dumpInfoMessage("UserManager.init: " + ccum.getUserIds(0).size() + " users");
    }

    public CcUserManager2 getCcum() {
        return ccum;
    }

    /**
     * @return the active session of the user
     * @throws NotAuthorisedException for an unknown user or a wrong password
     */
    public UserSession login(String uid, String password) throws NotAuthorisedException {
        if (!ccum.checkPassword(uid, password)) {
            throw new NotAuthorisedException("Login refused for user " + uid);
        }
        CcUserManager2.User user = ccum.getUser(uid);
        return new UserSession(user.getId(), user.getPermissions());
    }

    /** The user's tag file; its folder is created when missing. */
    public File getUserTagFile(String uid) {
        userTagDir.mkdirs();
        return new File(userTagDir, uid + ".json");
    }

    /** Blocks until this thread alone reads or writes the user's tag file. */
    public void lockUserFileAccess(String uid) {
        fileLocks.computeIfAbsent(uid, k -> new ReentrantLock()).lock();
    }

    public void unlockUserFileAccess(String uid) {
        fileLocks.get(uid).unlock();
    }

    /** Queues the user for the export of the tag file. */
    public void exportUserTags(String uid) {
        synchronized (exportQueue) {
            exportQueue.add(uid);
        }
    }

    /** Removes and returns the next queued user, or null when none waits. */
    public String getNextUserForExport() {
        synchronized (exportQueue) {
            if (exportQueue.isEmpty()) {
                return null;
            }
            String uid = exportQueue.iterator().next();
            exportQueue.remove(uid);
            return uid;
        }
    }

    /**
     * Run once when the user tags are initialized: queues every user that has no tag file yet.
     */
    public void checkUserAccountsForTagExport() {
        for (String uid : ccum.getUserIds(0)) {
            if (!getUserTagFile(uid).exists()) {
                exportUserTags(uid);
            }
        }
    }
}

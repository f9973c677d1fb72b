package de.elbevia.picapport.userservices;

import java.util.BitSet;
import java.util.Collections;
import java.util.Set;

/**
 * The user of one browser session. A session made with the no-argument constructor is anonymous
 * and inactive; UserManager.login creates the active session of a user.
 */
public class UserSession {

    private final String uid;
    private final Set<String> permissions;
    private final MarkedPhotos markedPhotos = new MarkedPhotos();

    /** Anonymous, inactive session without permissions. */
    public UserSession() {
        this(null, Collections.<String>emptySet());
    }

    UserSession(String uid, Set<String> permissions) {
        this.uid = uid;
        this.permissions = permissions;
    }

    public String getUid() {
        return uid;
    }

    public boolean isActive() {
        return uid != null;
    }

    public MarkedPhotos getMarkedPhotos() {
        return markedPhotos;
    }

    /** Photos this session is limited to beyond the role filter; nothing in this version sets one. */
    public BitSet getGlobalFilter() {
        return null;
    }

    public boolean hasPermission(Permission permission) {
        return permissions.contains(permission.getId());
    }

    /**
     * @param permission a permission id such as "pap:editmeta:photo"
     * @throws NotAuthorisedException if the session is not active or lacks the permission
     */
    public void checkPermission(String permission) throws NotAuthorisedException {
        if (!isActive() || !permissions.contains(permission)) {
            throw new NotAuthorisedException("Permission " + permission + " missing for user " + uid);
        }
    }
}

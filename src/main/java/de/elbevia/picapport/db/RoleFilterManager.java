package de.elbevia.picapport.db;

import de.elbevia.picapport.userservices.UserManager;

import java.util.BitSet;

/**
 * Role filters: a user's filter query (from the users file) limits the photos the user sees.
 */
public class RoleFilterManager {

    private static RoleFilterManager instance = new RoleFilterManager();

    public static RoleFilterManager getInstance() {
        return instance;
    }

    /**
     * Evaluates the user's filter query without a session, so no filter applies to it.
     *
     * @return the photos the user may see, or null when the user has no filter
     */
    public BitSet getFilterBitSet(DbWrapper dbw, String uid) {
        String filter = UserManager.getInstance().getCcum().getUser(uid).getFilter();
        if (filter == null) {
            return null;
        }
        BitSet bits = dbw.loadBitSet(dbw.tokenizeQuery(filter), null).getBits();
        return bits != null ? bits : new BitSet();
    }
}

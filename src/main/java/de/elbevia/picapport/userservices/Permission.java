package de.elbevia.picapport.userservices;

/**
 * Permissions checked by type; the other permission ids are plain strings (see UserSession.checkPermission).
 */
public enum Permission {

    PAP_ACCESS_DOWNLOADS("pap:access:downloads");

    private final String id;

    private Permission(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

package de.elbevia.picapport.userservices;

/**
 * Thrown when a login fails or a session lacks a required permission.
 */
public class NotAuthorisedException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotAuthorisedException(String message) {
        super(message);
    }
}

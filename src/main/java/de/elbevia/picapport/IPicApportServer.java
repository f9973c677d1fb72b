package de.elbevia.picapport;

/**
 * The PicApport webserver as the rest of the program sees it.
 */
public interface IPicApportServer {

    /**
     * Reads the key store and trust store again.
     */
    void doRestartSSL( ) throws Exception;
}

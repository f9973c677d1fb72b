package de.elbevia.picapport.server;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Counts the active HTTP sessions of the server; registered as listener of the session handler.
 */
public class PicApportScreenManager implements HttpSessionListener {

    private static final PicApportScreenManager instance = new PicApportScreenManager();

    private final AtomicInteger activeSessions = new AtomicInteger();

    public static PicApportScreenManager getInstance( ) {
        return instance;
    }

    /**
     * Forgets all counted sessions (before a server start).
     */
    public void clearAll( ) {
        activeSessions.set( 0 );
    }

    public int getNumberOfActiveSessions( ) {
        return activeSessions.get();
    }

    @Override
    public void sessionCreated( HttpSessionEvent se ) {
        activeSessions.incrementAndGet();
    }

    @Override
    public void sessionDestroyed( HttpSessionEvent se ) {
        activeSessions.decrementAndGet();
    }
}

package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.selectionprocessors.PhotoSelectionProcessor;
import de.elbevia.picapport.userservices.UserSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The state of one HTTP session: its user and the view sessions of its queries. Stored as an
 * attribute of the HttpSession.
 */
public class PicApportSession {

    private static final String SESSION_ATTRIBUTE = PicApportSession.class.getName();

    private static final AtomicInteger nextVid = new AtomicInteger(1);

    /** Runs the selection processors of all sessions. */
    private static final ExecutorService processorExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PhotoSelectionProcessor");
        t.setDaemon(true);
        return t;
    });

    private static PicApportProperties properties;

    private volatile UserSession userSession = new UserSession();
    private final Map<Integer, IPicApportViewSession> viewSessions = new ConcurrentHashMap<>();
    private PhotoSelectionProcessor photoSelectionProcessor = null;

    /**
     * The session of the request's HttpSession, created with the HttpSession when missing.
     */
    public static PicApportSession getInstance(HttpServletRequest request) {
        HttpSession httpSession = request.getSession(true);
        synchronized (httpSession) {
            PicApportSession session = (PicApportSession) httpSession.getAttribute(SESSION_ATTRIBUTE);
            if (session == null) {
                session = new PicApportSession();
                httpSession.setAttribute(SESSION_ATTRIBUTE, session);
            }
            return session;
        }
    }

    public static PicApportProperties getProperties() {
        return properties;
    }

    public static void setProperties(PicApportProperties props) {
        properties = props;
    }

    /**
     * Called by PicApportServer at start; nothing in a session uses the directory services.
     */
    public static void setDirectoryServices(IPicApportDirectoryServices services) {
    }

    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Sets the user after a login; the selection processor of the former user is dropped.
     */
    public synchronized void setUserSession(UserSession userSession) {
        this.userSession = userSession;
        this.photoSelectionProcessor = null;
    }

    /**
     * Runs the query for the session's user and keeps its result as a new view session.
     */
    public IPicApportViewSession createViewSession(String query) {
        try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
            PicApportViewSession vs = new PicApportViewSession(this, nextVid.getAndIncrement(), query,
                dbw.executeQuery(query, userSession));
            viewSessions.put(vs.getVid(), vs);
            return vs;
        }
    }

    /**
     * The view session with that vid created by this session, or null.
     */
    public IPicApportViewSession getViewSession(int vid) {
        IPicApportViewSession vs = viewSessions.get(vid);
        if (vs != null) {
            vs.setTimeStampLastUsage(System.currentTimeMillis());
        }
        return vs;
    }

    /**
     * The selection processor of the session's user, created on first use.
     */
    public synchronized PhotoSelectionProcessor getPhotoSelectionProcessor() {
        if (photoSelectionProcessor == null) {
            photoSelectionProcessor = new PhotoSelectionProcessor(userSession, processorExecutor);
        }
        return photoSelectionProcessor;
    }
}

/*
 * Reads the command from parameter cmd, runs it in execute against the caller's PicApportSession
 * and writes the result as a JSON object. doPost hands over to doGet, so GET and POST behave the
 * same. Any exception becomes a JSON answer with status 401 or 400 instead of a servlet error, and
 * the answer is never cached. The view-session commands need the vid returned by an earlier query,
 * and mark and startproc turn sel into indexes checked against that view session's photo count.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.server.PicApportViewSession;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.UserManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**
 * The commands of the pages, parameter cmd (GET or POST), answered as JSON:
 * <ul>
 * <li>login: uid, pwd → {"uid"}</li>
 * <li>query: q → {"vid","numPhotos"}</li>
 * <li>mark: vid, sel, mark (true/false) → {"numMarked"}</li>
 * <li>meta: vid, sel → the selected metadata</li>
 * <li>startproc: proc, vid, sel, data (JSON) → {"token"}</li>
 * <li>procstatus: token, abort (true/false) → the processor status</li>
 * </ul>
 * sel is a selection of view session indexes such as "0,2,5-7". Errors are answered with status
 * 401 (login refused) or 400 and {"error"}.
 */
public class PicApportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public final static String SERVLET_PATH = "/picapport";

    public static String getServletPath() {
        return SERVLET_PATH;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject answer;
        try {
            // Getting the session is inside the try too, so its failures are answered like
            // failures of the command itself.
            answer = execute(request.getParameter("cmd"), request, PicApportSession.getInstance(request));
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) GenLog.dumpException(e);
            else GenLog.dumpExceptionError("PicApportServlet.doGet", e);
            // Only NotAuthorisedException, as from a refused login, gives 401; everything else
            // gives 400, including the NumberFormatException of a missing or non-numeric vid.
            response.setStatus(e instanceof NotAuthorisedException ? HttpServletResponse.SC_UNAUTHORIZED
                : HttpServletResponse.SC_BAD_REQUEST);
            // String.valueOf keeps the "error" key present even when the exception has no message,
            // where the value becomes the text "null".
            answer = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        response.setContentType("application/json; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        response.getWriter().write(answer.toString());
    }

    private JSONObject execute(String cmd, HttpServletRequest request, PicApportSession session) throws Exception {
        // String.valueOf turns a missing cmd into "null", so the switch does not throw on null and
        // the request ends in the default branch as "Unknown command: null".
        switch (String.valueOf(cmd)) {
            case "login":
                session.setUserSession(UserManager.getInstance().login(request.getParameter("uid"), request.getParameter("pwd")));
                return new JSONObject().put("uid", session.getUserSession().getUid());
            case "query":
                IPicApportViewSession qvs = session.createViewSession(request.getParameter("q"));
                return new JSONObject().put("vid", qvs.getVid()).put("numPhotos", qvs.getNumPhotos());
            case "mark":
                IPicApportViewSession mvs = getViewSession(request, session);
                boolean mark = Boolean.parseBoolean(request.getParameter("mark"));
                int numMarked = 0;
                // numMarked keeps only the value of the last markPhotoByIndex call; an empty
                // selection answers 0.
                for (int index : getSelection(request, mvs)) {
                    numMarked = mvs.markPhotoByIndex(index, mark, session.getUserSession().getUid());
                }
                return new JSONObject().put("numMarked", numMarked);
            case "meta":
                // Unlike mark and startproc, meta passes the raw sel text on without parsing it
                // here.
                return getViewSession(request, session).getMetadataForSelection(request.getParameter("sel"), false, false, "json")
                    .toJson();
            case "startproc":
                IPicApportViewSession pvs = getViewSession(request, session);
                String data = request.getParameter("data");
                // A missing data parameter becomes an empty JSON object, while malformed JSON
                // throws and is answered with 400.
                String token = session.getPhotoSelectionProcessor().startProcessor(request.getParameter("proc"),
                    new JSONObject(data == null ? "{}" : data), pvs.getFilteredFileList(request.getParameter("sel")),
                    getSelection(request, pvs), pvs.getVid());
                return new JSONObject().put("token", token);
            case "procstatus":
                // A missing abort parameter parses as false, so the call only reports the status
                // of the processor the token names.
                return session.getPhotoSelectionProcessor()
                    .continueProcessor(request.getParameter("token"), null, Boolean.parseBoolean(request.getParameter("abort")))
                    .toJson();
            default:
                throw new IllegalArgumentException("Unknown command: " + cmd);
        }
    }

    private static IPicApportViewSession getViewSession(HttpServletRequest request, PicApportSession session) {
        // A missing or non-numeric vid throws NumberFormatException here, before the lookup.
        IPicApportViewSession vs = session.getViewSession(Integer.parseInt(request.getParameter("vid")));
        if (vs == null) {
            throw new IllegalArgumentException("Unknown view session: " + request.getParameter("vid"));
        }
        return vs;
    }

    private static int[] getSelection(HttpServletRequest request, IPicApportViewSession vs) {
        return PicApportViewSession.parseSelection(request.getParameter("sel"), vs.getNumPhotos());
    }
}

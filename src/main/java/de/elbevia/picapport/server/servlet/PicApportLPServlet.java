/*
 * Serves one image of a view session as JPEG, picked by the vid and index parameters and sized by
 * cx, cy and sq. The servlet checks whether the user session is active and, for original-size
 * requests, whether the user may download. When a check fails, it sends the no-access image in
 * place of the photo. An unknown view session gets status 205. Any exception is logged and turns
 * into status 400 if nothing has been sent yet.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;

public class PicApportLPServlet extends PicApportResourceServlet
{

    /**
     * Path this servlet is served under.
     */
    public final static String SERVLET_PATH = "/lp";

    public PicApportLPServlet()
    {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // A missing or non-numeric vid, or later index, throws here. The exception goes to the
            // catch at the end, which logs it and answers with an error status.
            int vid = Integer.parseInt(request.getParameter("vid"));
            IPicApportViewSession vs = PicApportSession.getInstance(request).getViewSession(vid);
            if (vs != null)
            {
                boolean bIsOkToServeImage = true;
                response.setContentType("image/jpeg");
                int cx = StringUtil.string2int(request.getParameter("cx"));
                int cy = StringUtil.string2int(request.getParameter("cy"));
                int sq = StringUtil.string2int(request.getParameter("sq"));

                // Scaled requests with cx and cy both 0 (sq alone, or the original) may be cached
                // publicly for 300 seconds. Any other cx or cy disables caching.
                if (cx == 0 && cy == 0)
                {
                    response.setHeader("Cache-Control", "public, max-age=300, must-revalidate");
                }
                else
                {
                    response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                    response.setHeader("Pragma", "no-cache");
                }

                // Original size means no dimension was asked for. For example, cx=0, cy=0, sq=200
                // is not original, so it needs no download permission, while cx=0, cy=0, sq=0 is
                // original and does.
                boolean bLoadOriginal = (cx < 1) && (cy < 1) && (sq < 1);

                UserSession us = PicApportSession.getInstance(request).getUserSession();

                // if user not active: no access to image
                if (!us.isActive())
                {
                    bIsOkToServeImage = false;
                }

                // if image should be loaded with original size and user has no download permission
                if ((bLoadOriginal)
                    && (!us.hasPermission(Permission.PAP_ACCESS_DOWNLOADS)))
                {
                    bIsOkToServeImage = false;
                }

                // The index argument is parsed before writeImageToStream runs, so a bad index
                // fails before any image bytes are written. The response is then not yet
                // committed, and the catch can still send 400.
                if (bIsOkToServeImage)
                {
                    vs.writeImageToStream(response.getOutputStream(),
                        Integer.parseInt(request.getParameter("index")), cx, cy, sq, !bLoadOriginal);
                }
                else
                {
                    // A denied original request gets the no-access image at its own size. A denied
                    // scaled request gets it scaled to fit thumbHeight by thumbHeight, at the
                    // thumbnail JPEG quality.
                    float jpgQuality = PicApportProperties.getInstance().getFotoThumbQuality();
                    if (bLoadOriginal)
                    {
                        CcJpegUtils.getInstance().writeImage(getNoAccessImage(), response.getOutputStream(), jpgQuality);
                    }
                    else
                    {
                        int thumbHeight = PicApportProperties.getInstance().getThumbHeight();
                        CcJpegUtils.getInstance().writeScaledImage(
                            response.getOutputStream(),
                            getNoAccessImage(),
                            thumbHeight,
                            thumbHeight,
                            jpgQuality,
                            PicApportProperties.getInstance().getFotoJpgScaleMethod());
                    }
                }

            }
            else
            {
                // No image body is written when the view session is unknown; the client only gets
                // the 205 status.
                response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
            }
            response.getOutputStream().close();
        }
        catch (Exception e)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportLPServlet.doGet", e);
            }
            // sendError is only possible before the response is committed. Once image bytes have
            // gone out, the failure is only logged.
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
    }
}

package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;

/**
 * Collects one message (info or error) per photo of a processor run and builds an HTML table from
 * them. The counters of the RequestStatus are left to the caller.
 */
public class ProcessorPluginResultGenerator {

    private final String title;
    private final StringBuilder rows = new StringBuilder();

    public ProcessorPluginResultGenerator(String title) {
        this.title = title;
    }

    public void addPhoto(String msg, RequestStatus rs, int photoId, int index, PhotoInFileSystem pifs) {
        addRow(msg, "pa-message-info", rs, index, pifs);
    }

    public void addPhoto(Exception ex, RequestStatus rs, int photoId, int index, PhotoInFileSystem pifs) {
        addRow(null == ex.getLocalizedMessage() ? ex.toString() : ex.getLocalizedMessage(), "pa-message-error", rs, index, pifs);
    }

    private synchronized void addRow(String msg, String cssClass, RequestStatus rs, int index, PhotoInFileSystem pifs) {
        rows.append("<tr><td><img src='lp?vid=").append(rs.getVid()).append("&index=").append(index).append("&sq=48'></td><td class='pa-tag-value'>");
        rows.append(PicApportResourceServlet.escapeHtml(pifs.getOriginalFile().getAbsolutePath()));
        rows.append("</td><td class='pa-tag-value ").append(cssClass).append("'>").append(PicApportResourceServlet.escapeHtml(msg)).append("</td></tr>");
    }

    /**
     * @return the HTML table of all messages, or null if no photo was added
     */
    public synchronized ProcessorPluginResult getProcessorPluginResult() {
        if (rows.length() == 0) {
            return null;
        }
        return new ProcessorPluginResult(ProcessorPluginResult.ReturnType.HTML, title,
                "<h3 class='pa-meta-head'>" + PicApportResourceServlet.escapeHtml(title) + "</h3><table>" + rows + "</table>");
    }

}

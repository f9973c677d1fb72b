package de.elbevia.picapport.directoryservices;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A folder named relative to one of the photo root folders: the root's id and the path below it.
 */
public class RelativeFolder {

    /**
     * The id string of a folder: root id and relative path, each URL-encoded, joined by ":"
     * (e.g. "0:2019%2FSummer"). Empty when no root id is given; a missing folder means the root.
     */
    public static String createIdString( String rootId, String folder ) {
        if ( rootId == null ) {
            return "";
        }
        return URLEncoder.encode( rootId, StandardCharsets.UTF_8 ) + ":"
                + URLEncoder.encode( folder == null ? "" : folder, StandardCharsets.UTF_8 );
    }
}

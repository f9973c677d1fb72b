package de.elbevia.picapport;

import java.util.ArrayList;

/**
 * A list of photo file names as stored in the database.
 */
public class PicApportFotoList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
}

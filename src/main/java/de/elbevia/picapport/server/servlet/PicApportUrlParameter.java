package de.elbevia.picapport.server.servlet;

/**
 * One URL parameter (name and value) of a view session.
 */
public class PicApportUrlParameter {

    private final String name;
    private final String value;

    public PicApportUrlParameter( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    public String getName( ) {
        return name;
    }

    public String getValue( ) {
        return value;
    }
}

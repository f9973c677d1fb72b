/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * writes XML tags and escaped text elements.
 */
package net.essc.util;

import java.io.IOException;
import java.io.PrintWriter;

public class XMLUtil {

    /**
     * One attribute of a tag.
     */
    public static class Attribut {

        private final String name;
        private final String value;

        public Attribut( String name, String value ) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Writes &lt;tag&gt; when open, else &lt;/tag&gt;.
     */
    public static void generateXMLTag( PrintWriter wr, String tag, boolean open ) throws IOException {
        generateXMLTag( wr, tag, null, open );
    }

    /**
     * Writes an opening tag with attributes (null values are left out), or the closing tag.
     */
    public static void generateXMLTag( PrintWriter wr, String tag, Attribut[] attributes, boolean open ) throws IOException {
        if ( !open ) {
            wr.print( "</" + tag + ">" );
            return;
        }
        wr.print( "<" + tag );
        if ( attributes != null ) {
            for ( Attribut a : attributes ) {
                if ( a != null && a.value != null ) {
                    wr.print( " " + a.name + "=\"" + escape( a.value ) + "\"" );
                }
            }
        }
        wr.print( ">" );
    }

    /**
     * Writes &lt;tag&gt;text&lt;/tag&gt; with the text escaped; null text writes nothing.
     */
    public static void generateXML( PrintWriter wr, String tag, String text ) throws IOException {
        if ( text != null ) {
            wr.print( "<" + tag + ">" + escape( text ) + "</" + tag + ">" );
        }
    }

    private static String escape( String s ) {
        StringBuilder sb = new StringBuilder( s.length() );
        for ( char c : s.toCharArray() ) {
            switch ( c ) {
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '&': sb.append( "&amp;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&apos;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}

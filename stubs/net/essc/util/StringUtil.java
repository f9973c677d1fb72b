/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * the string helpers the photo server calls.
 */
package net.essc.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class StringUtil {

    /**
     * Parses an int; null, blanks and text that is no number give 0.
     */
    public static int string2int( String s ) {
        if ( s == null ) {
            return 0;
        }
        try {
            return Integer.parseInt( s.trim() );
        }
        catch ( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * The bundle's pattern for key, with {0}, {1} … replaced by args.
     */
    public static String getFormattedString( ResourceBundle res, String key, Object... args ) {
        return MessageFormat.format( res.getString( key ), args );
    }

    /**
     * Pads s with fill up to length (in front when leftPad, else behind); longer text is cut.
     */
    public static String createFixedLengthString( String s, int length, boolean leftPad, char fill ) {
        StringBuilder sb = new StringBuilder( s == null ? "" : s );
        if ( sb.length() > length ) {
            return sb.substring( 0, length );
        }
        while ( sb.length() < length ) {
            if ( leftPad ) {
                sb.insert( 0, fill );
            }
            else {
                sb.append( fill );
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every occurrence of search in s by replace.
     */
    public static String substString( String s, String search, String replace ) {
        if ( s == null || search == null || search.isEmpty() ) {
            return s;
        }
        return s.replace( search, replace == null ? "" : replace );
    }

    /**
     * Replaces in text every occurrence of search[i] by replace[i], trying the entries in order
     * at each position. With ignoreCase the search entries match regardless of letter case.
     */
    public static String substString( char[] text, char[][] search, char[][] replace, boolean ignoreCase ) {
        StringBuilder sb = new StringBuilder( text.length );
        int i = 0;
        outer:
        while ( i < text.length ) {
            for ( int s = 0; s < search.length; s++ ) {
                char[] pattern = search[s];
                if ( pattern.length > 0 && regionMatches( text, i, pattern, ignoreCase ) ) {
                    sb.append( replace[s] );
                    i += pattern.length;
                    continue outer;
                }
            }
            sb.append( text[i++] );
        }
        return sb.toString();
    }

    private static boolean regionMatches( char[] text, int pos, char[] pattern, boolean ignoreCase ) {
        if ( pos + pattern.length > text.length ) {
            return false;
        }
        for ( int k = 0; k < pattern.length; k++ ) {
            char a = text[pos + k];
            char b = pattern[k];
            if ( ignoreCase ? Character.toLowerCase( a ) != Character.toLowerCase( b ) : a != b ) {
                return false;
            }
        }
        return true;
    }
}

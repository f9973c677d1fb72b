/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * a Gregorian calendar that prints itself as a readable date and time.
 */
package net.essc.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class GenDate extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    public GenDate( ) {
        super();
    }

    public GenDate( Date date ) {
        super();
        setTime( date );
    }

    @Override
    public String toString( ) {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( getTime() );
    }
}

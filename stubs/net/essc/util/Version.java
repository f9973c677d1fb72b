/*
 * Stand-in for the maker's utility library net.essc.util (not served by any registry):
 * the copyright line shown in the pages.
 */
package net.essc.util;

import java.util.Calendar;

public class Version {

    public static String getCopyrightString( ) {
        return "Copyright (c) " + Calendar.getInstance().get( Calendar.YEAR );
    }
}

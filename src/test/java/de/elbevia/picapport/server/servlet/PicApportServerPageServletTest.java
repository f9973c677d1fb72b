/*
 * Checks how the page servlet fills a template, using a subclass whose parse methods return text
 * containing $ and backslashes, return null or throw, and checks the resource servlet's HTML
 * escaping.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class PicApportServerPageServletTest {

    /**
     * Each parseX method supplies the value for the placeholder {{X}}.
     */
    public static class Page extends PicApportServerPageServlet {
        public String parseScript( HttpServletRequest r ) { return "$('a').x('\\\\')"; }
        public String parseNothing( HttpServletRequest r ) { return null; }
        public String parseBroken( HttpServletRequest r ) { throw new IllegalStateException( "broken" ); }
    }

    @Test
    void placeholdersAreFilledByTheirParseMethods( ) {
        // Only double braces mark a placeholder, so {Script} stays as it is.
        String page = new Page().fillTemplate( "<{{Script}}|{{Nothing}}|{{Broken}}|{{Unknown}}|{Script}>", null );
        // Values are inserted literally ($ and \ included); null and failures give "", unknown ones stay.
        assertEquals( "<$('a').x('\\\\')|||{{Unknown}}|{Script}>", page );
    }

    @Test
    void escapeHtmlReplacesSpecialCharacters( ) {
        assertEquals( "&lt;a href=&#39;x&#39;&gt;&amp;&quot;", PicApportResourceServlet.escapeHtml( "<a href='x'>&\"" ) );
        // null is escaped to the empty string.
        assertEquals( "", PicApportResourceServlet.escapeHtml( null ) );
    }
}

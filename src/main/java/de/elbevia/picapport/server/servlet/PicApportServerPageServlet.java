package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApport;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;

/**
 * Serves a page made from a template in the classpath folder {@link #TEMPLATE_FOLDER}, chosen by
 * the servlet path. Each placeholder {{Xxx}} of the template is replaced by the result of this
 * servlet's public method parseXxx(HttpServletRequest).
 */
public class PicApportServerPageServlet extends PicApportResourceServlet {

    /** Classpath folder of the page templates. */
    public static final String TEMPLATE_FOLDER = "/pages";

    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{\\{(\\w+)\\}\\}" );

    /** Templates by name, read once. */
    private static final Map<String, String> TEMPLATES = new ConcurrentHashMap<>();

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String path = request.getServletPath();
        String template = TEMPLATES.computeIfAbsent( getTemplateName( path ), PicApportServerPageServlet::readTemplate );
        if ( template == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        response.setContentType( getContentType( path ) );
        // Pages hold settings and time stamps, so the browser asks again each time.
        response.setHeader( "Cache-Control", "no-cache" );
        response.getWriter().write( fillTemplate( template, request ) );
    }

    /**
     * The template name for a servlet path: the build type suffix of script and style names is
     * dropped, e.g. /js/picapport-mobileinit-min.js reads /pages/js/picapport-mobileinit.js.
     */
    protected static String getTemplateName( String servletPath ) {
        return TEMPLATE_FOLDER + servletPath.replace( "-" + PicApport.getBuildTypeForFiles() + ".", "." );
    }

    private static String readTemplate( String name ) {
        try ( InputStream in = PicApportServerPageServlet.class.getResourceAsStream( name ) ) {
            return in == null ? null : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        catch ( IOException e ) {
            if ( GenLog.isTracelevel( 4 ) ) GenLog.dumpException( e ); else GenLog.dumpExceptionError( "PicApportServerPageServlet.readTemplate", e );
            return null;
        }
    }

    /**
     * Replaces every placeholder {{Xxx}} by parseXxx(request); a null result gives "". A
     * placeholder without such a method stays as it is and is logged.
     */
    protected String fillTemplate( String template, HttpServletRequest request ) {
        Matcher m = PLACEHOLDER.matcher( template );
        StringBuilder sb = new StringBuilder( template.length() * 2 );
        while ( m.find() ) {
            String value;
            try {
                Object result = getClass().getMethod( "parse" + m.group( 1 ), HttpServletRequest.class ).invoke( this, request );
                value = result == null ? "" : result.toString();
            }
            catch ( NoSuchMethodException e ) {
                GenLog.dumpErrorMessage( "PicApportServerPageServlet: no method parse" + m.group( 1 ) + " for placeholder " + m.group() );
                value = m.group();
            }
            catch ( IllegalAccessException | InvocationTargetException e ) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                if ( GenLog.isTracelevel( 4 ) ) GenLog.dumpException( t ); else GenLog.dumpExceptionError( "PicApportServerPageServlet.fillTemplate", t );
                value = "";
            }
            m.appendReplacement( sb, Matcher.quoteReplacement( value ) );
        }
        m.appendTail( sb );
        return sb.toString();
    }
}

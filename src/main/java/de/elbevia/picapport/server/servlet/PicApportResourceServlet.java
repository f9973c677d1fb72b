package de.elbevia.picapport.server.servlet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * Serves the static web resources shipped in the classpath folder {@link #RESOURCE_FOLDER} for
 * every path no other servlet is mapped to. A path ending in "/" is forwarded to the context's
 * first welcome file (so "/" shows "/index.html").
 */
public class PicApportResourceServlet extends HttpServlet {

    /** Classpath folder of the static resources: the request path /css/a.css reads /web/css/a.css. */
    public static final String RESOURCE_FOLDER = "/web";

    /** Content types of the text files served; other extensions use the container's mime types. */
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "html", "text/html;charset=UTF-8",
            "js", "application/javascript;charset=UTF-8",
            "css", "text/css;charset=UTF-8",
            "json", "application/json;charset=UTF-8",
            "appcache", "text/cache-manifest;charset=UTF-8" );

    /** The image sent instead of a photo the user may not see: a plain grey area. */
    private static final BufferedImage NO_ACCESS_IMAGE = createNoAccessImage();

    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String path = request.getServletPath() + ( request.getPathInfo() == null ? "" : request.getPathInfo() );
        if ( path.endsWith( "/" ) ) {
            String[] welcomeFiles = ContextHandler.getContextHandler( getServletContext() ).getWelcomeFiles();
            if ( welcomeFiles != null && welcomeFiles.length > 0 ) {
                getServletContext().getRequestDispatcher( path + welcomeFiles[0] ).forward( request, response );
                return;
            }
        }
        URL url = path.contains( ".." ) ? null : PicApportResourceServlet.class.getResource( RESOURCE_FOLDER + path );
        // A folder of an unpacked classpath is no resource (its stream would be a file listing).
        if ( url == null || ( "file".equals( url.getProtocol() ) && Files.isDirectory( Paths.get( URI.create( url.toString() ) ) ) ) ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        response.setContentType( getContentType( path ) );
        try ( InputStream in = url.openStream() ) {
            in.transferTo( response.getOutputStream() );
        }
    }

    /**
     * The content type for the extension of a path, application/octet-stream when unknown.
     */
    protected String getContentType( String path ) {
        String type = CONTENT_TYPES.get( path.substring( path.lastIndexOf( '.' ) + 1 ).toLowerCase() );
        if ( type == null ) {
            type = getServletContext().getMimeType( path );
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Text with the HTML special characters replaced by entities; null gives "".
     */
    public static String escapeHtml( String text ) {
        if ( text == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() + 16 );
        for ( char c : text.toCharArray() ) {
            switch ( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }

    protected BufferedImage getNoAccessImage( ) {
        return NO_ACCESS_IMAGE;
    }

    private static BufferedImage createNoAccessImage( ) {
        BufferedImage img = new BufferedImage( 400, 300, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = img.createGraphics();
        g.setColor( Color.GRAY );
        g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
        g.dispose();
        return img;
    }
}

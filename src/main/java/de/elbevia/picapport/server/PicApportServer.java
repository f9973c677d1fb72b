/*
 * Runs the embedded Jetty web server. startServer first gives the directory services and
 * properties to PicApportSession, then builds one connector per configured bind address, or a
 * single connector without a host when none is configured. It then maps the servlets on one
 * session-enabled context, hooks the screen manager into session events and starts Jetty. SSL
 * connectors share the sslContextFactory field, so doRestartSSL can reload the key and trust
 * stores for every bind address at once. terminateServer stops the server and logs failures, and
 * dumpStatus logs details of the session handler.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.IPicApportServer;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.servlet.PicApportAppServlet;
import de.elbevia.picapport.server.servlet.PicApportDTServlet;
import de.elbevia.picapport.server.servlet.PicApportFolderServlet;
import de.elbevia.picapport.server.servlet.PicApportGJMServlet;
import de.elbevia.picapport.server.servlet.PicApportGlobalServlet;
import de.elbevia.picapport.server.servlet.PicApportJsonServlet;
import de.elbevia.picapport.server.servlet.PicApportLPServlet;
import de.elbevia.picapport.server.servlet.PicApportLSServlet;
import de.elbevia.picapport.server.servlet.PicApportLVServlet;
import de.elbevia.picapport.server.servlet.PicApportLicenseServlet;
import de.elbevia.picapport.server.servlet.PicApportMAServlet;
import de.elbevia.picapport.server.servlet.PicApportOFServlet;
import de.elbevia.picapport.server.servlet.PicApportPaLogServlet;
import de.elbevia.picapport.server.servlet.PicApportQTServlet;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;
import de.elbevia.picapport.server.servlet.PicApportRestoreFromTrayServlet;
import de.elbevia.picapport.server.servlet.PicApportServlet;
import de.elbevia.picapport.server.servlet.PicApportUploadServlet;
import de.elbevia.picapport.server.servlet.PicApportViewerServlet;
import de.elbevia.picapport.server.servlet.PicApportWebApiServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.essc.util.GenLog;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The PicApport-internal (embedded) webserver
 */
public class PicApportServer implements IPicApportServer {
    // ------------------------------------------------------------------------
    // Attribute

    // ------------------------------------------------------------------------
    private    Server                            server;

    /**
     * Created by the first SSL createConnector call and shared by the connectors of all bind
     * addresses, so doRestartSSL reloads the stores for every one of them.
     */
    private SslContextFactory sslContextFactory;

    // ------------------------------------------------------------------------
    // Methods

    // ------------------------------------------------------------------------

    /**
     * Start the embedded webserver
     */
    public void startServer( PicApportProperties prop, IPicApportDirectoryServices dirServ ) throws Exception {

        // These static settings are put on PicApportSession before any connector or servlet exists
        // and before server.start() accepts requests.
        PicApportSession.setDirectoryServices( dirServ );
        PicApportSession.setProperties( prop );

        int serverPort = prop.getServerPort();
        boolean serverSSL = prop.getServerSSL();
        // serverBinds may be null or empty, and both cases fall through to the single default
        // connector below.
        final String[] serverBinds = prop.getServerBinds();

        server = new Server();
        List<Connector> connectorList = new ArrayList<>();
        // Each bind entry gets its own connector with the same port and SSL mode, so two addresses
        // give two connectors, both on serverPort.
        if ( serverBinds != null ) {
            for ( String bind : serverBinds ) {
                Connector connector = createConnector( serverPort, bind, serverSSL, prop );
                connectorList.add( connector );
            }
        }
        // Reached when no bind list is configured or the list is empty; passing a null host leaves
        // the connector on Jetty's default host, which listens on all interfaces.
        if ( connectorList.size() == 0 ) {
            Connector connector = createConnector( serverPort, null, serverSSL, prop );
            connectorList.add( connector );
        }
        server.setConnectors( connectorList.toArray( new Connector[connectorList.size()] ) );

        // The SESSIONS option gives the context a session handler, which the timeout and the
        // screen-manager listener further down depend on.
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( prop.getServerContextPath() );
        context.setWelcomeFiles( new String[] { "index.html" } );
        // "/" is the servlet default mapping, so any request path that matches none of the more
        // specific mappings below goes to the resource servlet.
        context.addServlet( new ServletHolder( new PicApportResourceServlet() ), "/" );
        context.addServlet( new ServletHolder( new PicApportServlet() ), "/picapport" );
        context.addServlet( new ServletHolder( new PicApportViewerServlet() ), "/picapport_viewer" );
        context.addServlet( new ServletHolder( new PicApportLPServlet() ), "/lp" );

        context.addServlet( new ServletHolder( new PicApportJsonServlet() ), "/picapport_json" );
        context.addServlet( new ServletHolder( new PicApportLVServlet() ), "/lv" );
        context.addServlet( new ServletHolder( new PicApportMAServlet() ), "/ma" );
        context.addServlet( new ServletHolder( new PicApportDTServlet() ), "/dt" );
        context.addServlet( new ServletHolder( new PicApportQTServlet() ), "/qt" );

        context.addServlet( new ServletHolder( new PicApportFolderServlet() ), "/picapport_folder" );
        context.addServlet( new ServletHolder( new PicApportOFServlet() ), "/of" );
        context.addServlet( new ServletHolder( new PicApportRestoreFromTrayServlet() ), "/restorefromtray" );

        context.addServlet( new ServletHolder( new PicApportAppServlet() ), "/app" );
        context.addServlet( new ServletHolder( new PicApportLSServlet() ), "/ls" );
        // Each of these paths gets its own PicApportGlobalServlet instance and holder; the last
        // four paths come from constants on that class.
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), "/picapport.appcache" );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), "/picapport-manifest.json" );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), "/index.html" );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), PicApportGlobalServlet.PA_JS_SW );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), PicApportGlobalServlet.PA_CSS );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), PicApportGlobalServlet.PA_JS_MOBILE_INIT );
        context.addServlet( new ServletHolder( new PicApportGlobalServlet() ), PicApportGlobalServlet.PA_JS_PAGE_USER_MGMT );

        context.addServlet( new ServletHolder( new PicApportUploadServlet() ), "/upload" );

        context.addServlet( new ServletHolder( new PicApportLicenseServlet() ), "/license/*" );

        context.addServlet( new ServletHolder( new PicApportPaLogServlet() ), "/palog" );

        context.addServlet( new ServletHolder( new PicApportGJMServlet() ), "/gjm" );

        // The web API is mapped only when the properties enable it; otherwise its paths fall
        // through to the "/" servlet.
        if ( prop.isWebApiEnabled() ) {
            context.addServlet( new ServletHolder( new PicApportWebApiServlet() ), "/picapportapi/1.0/*" );
        }

        // Jetty's DefaultServlet serves files from the "public" folder under the PicApport home.
        // With pathInfoOnly set, only the part after "/public" is used, so a request for
        // /public/a.jpg reads a.jpg from that folder. The property given to dirAllowed decides
        // whether directory listings are shown.
        if ( prop.hasWebApiPublicContent() ) {
            File resourceBase = prop.getFileInPicApportHome( "public" );
            final ServletHolder defaultServlet = new ServletHolder( "PicApportPublicServlet", DefaultServlet.class );
            defaultServlet.setInitParameter( "resourceBase", resourceBase.getAbsolutePath() );
            defaultServlet.setInitParameter( "dirAllowed", "" + prop.isWebApiPublicContentDirAllowed() );
            defaultServlet.setInitParameter( "pathInfoOnly", "true" );
            context.addServlet( defaultServlet, "/public/*" );
        }

        // The context is the server's only top-level handler, so every connector routes its
        // requests through these mappings.
        server.setHandler( context );
        // Jetty reads this value in seconds, which is why dumpStatus divides it by 60 to show
        // minutes.
        context.getSessionHandler().setMaxInactiveInterval( prop.getServerSessionTimeout() );
        PicApportScreenManager sm = PicApportScreenManager.getInstance();
        // The screen manager is a singleton. It is cleared and then registered as a listener, so
        // it receives the session events of this context's handler.
        sm.clearAll();
        context.getSessionHandler().addEventListener( sm );

        // Any failure during start, such as a port that is already in use, propagates out of
        // startServer to the caller.
        server.start();

    }

    /**
     * stop the internal webserver
     */
    public void terminateServer( ) {

        // server stays null until startServer runs, so calling this earlier does nothing;
        // exceptions from stop are logged and not rethrown.
        try {
            if ( server != null ) {
                server.stop();
            }
        }
        catch ( Exception ex ) {
            GenLog.dumpException( ex );
        }

    }

    /**
     * dump the status of the server
     */
    public void dumpStatus( ) {

        String indent = "                    ";

        GenLog.dumpFormattedMessage( "Server Status" );
        GenLog.dumpMessage( indent + "Number of actice Sessions: "
                + PicApportScreenManager.getInstance().getNumberOfActiveSessions() );

        // getChildHandlers returns nested handlers too, which lets the loop find the session
        // handler inside the context. This needs startServer to have run first, because server is
        // used without a null check.
        Handler[] handler = server.getChildHandlers();
        GenLog.dumpMessage( indent + "Num Childhandler = " + handler.length );

        for ( Handler element : handler ) {
            if ( element instanceof SessionHandler ) {
                SessionHandler sessionHandler = (SessionHandler) element;
                // Integer division truncates, so 1800 seconds logs as 30 minutes and 90 seconds
                // logs as 1 minute.
                GenLog.dumpMessage( indent
                        + "MaxInactiveInterval in seconds: "
                        + sessionHandler.getMaxInactiveInterval()
                        + " in minutes:"
                        + ( sessionHandler.getMaxInactiveInterval() / 60 ) );

                GenLog.dumpMessage( indent + "SessionCookie: " + sessionHandler.getSessionCookie() );
                GenLog.dumpMessage( indent + "SessionDomain: " + sessionHandler.getSessionDomain() );
                GenLog.dumpMessage( indent + "SessionIdPathParameterName: "
                        + sessionHandler.getSessionIdPathParameterName() );
                GenLog.dumpMessage( indent
                        + "SessionIdPathParameterNamePrefix: "
                        + sessionHandler.getSessionIdPathParameterNamePrefix() );
                GenLog.dumpMessage( indent + "SessionsCreated: " + sessionHandler.getSessionsCreated() );
                GenLog.dumpMessage( indent + "SessionTimeTotal: " + sessionHandler.getSessionTimeTotal() );
                GenLog.dumpMessage( indent + "State: " + sessionHandler.getState() );
                GenLog.dumpMessage( indent + "StopTimeout: " + sessionHandler.getStopTimeout() );
            }
        }

    }

    /**
     * Builds one connector on the server field, which must already be assigned. The serverSSL flag
     * picks an HTTPS connector using the shared SSL context factory or a plain HTTP connector.
     * Both kinds use a 32768-byte output buffer and leave out the server version header.
     */
    private Connector createConnector( int serverPort, String localIp,
                                       boolean serverSSL, PicApportProperties prop ) {

        ServerConnector connector;
        if ( serverSSL ) {
            // SSL Config
            HttpConfiguration https_config = new HttpConfiguration();
            https_config.setOutputBufferSize( 32768 );
            https_config.addCustomizer( new SecureRequestCustomizer() );
            https_config.setSendServerVersion( false );

            // The factory is created lazily on the first SSL call and reused after that; each
            // later call sets the same store paths and passwords from the properties again.
            if ( sslContextFactory == null ) {
                sslContextFactory =  new SslContextFactory();
            }
            // SSL Context Factory for HTTPS
            sslContextFactory.setKeyStorePath(prop.getServerSSLKeystore());
            // The property supplies the password as a character array, and it is converted to a
            // String for Jetty's setter.
            sslContextFactory.setKeyStorePassword( new String(prop.getServerSSLPassword() ) );
            sslContextFactory.setTrustStorePath( prop.getServerSSLTruststore());
            sslContextFactory.setTrustStorePassword( new String( prop.getServerSSLTrustPassword() ) );

            // HTTPS Connector
            connector = new ServerConnector( server,
                    new SslConnectionFactory( sslContextFactory, "http/1.1" ),
                    new HttpConnectionFactory( https_config ) );

        }
        else {
            // HTTP Configuration
            HttpConfiguration http_config = new HttpConfiguration();
            http_config.setOutputBufferSize( 32768 );
            http_config.addCustomizer( new SecureRequestCustomizer() );
            http_config.setSendServerVersion( false );

            connector = new ServerConnector( server, new HttpConnectionFactory( http_config ) );
        }

        // A null localIp leaves the host unset, so the connector listens on all interfaces.
        if ( localIp != null ) {
            connector.setHost( localIp );
        }
        // Idle connections are closed after 30000 ms, that is 30 seconds; the port is the same for
        // every connector.
        connector.setIdleTimeout( 30000 );
        connector.setPort( serverPort );
        return connector;
    }

    /**
     * Does nothing when no SSL connector has been created; otherwise it restarts the one shared
     * factory, so the stores are read again from the paths set in createConnector for all bind
     * addresses.
     */
    @Override
    public void doRestartSSL( ) throws Exception {

        if ( sslContextFactory != null ) {
            sslContextFactory.doRestart();
        }

    }

    /**
     * Jetty's doStop and doStart are protected lifecycle methods, and this subclass makes them
     * callable from outside as one restart.
     */
    public static class SslContextFactory extends org.eclipse.jetty.util.ssl.SslContextFactory {

        public void doRestart( ) throws Exception {

            // The stop has to come before the start, so that the factory shuts down and then
            // reloads its key and trust stores from the configured paths.
            doStop();
            doStart();

        }

    }
}

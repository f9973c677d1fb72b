/*
 * Loads the settings file once, in the constructor, and then serves typed values from memory on
 * each getter call, without caching the parsed results. Every typed getter goes through getString,
 * which trims the value and treats a blank value like a missing key, so a blank entry falls back
 * to the default. getInt and getBoolean parse the result of getString, and getInt logs and falls
 * back on bad numbers. The startup code stores one instance through setGlobalInstance, and other
 * code fetches it with getInstance.
 */
package de.elbevia.picapport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.essc.util.GenLog;

/**
 * The settings of PicApport, read from picapport.properties in the PicApport home folder. Every
 * getter has a default, so an empty or missing file works.
 */
public class PicApportProperties {

    public static final String PROPERTIES_FILE = "picapport.properties";

    /**
     * Null until setGlobalInstance is called, so callers of getInstance must handle null, as
     * getBuildTypeForFiles does.
     */
    private static PicApportProperties instance;

    private final File home;
    private final Properties props = new Properties();
    /**
     * Set only after loading succeeds; a load that throws leaves no usable object at all.
     */
    private boolean ready = false;

    public static PicApportProperties getInstance( ) {
        return instance;
    }

    public static void setGlobalInstance( PicApportProperties instance ) {
        PicApportProperties.instance = instance;
    }

    /**
     * Reads &lt;home&gt;/picapport.properties; a missing file leaves all defaults.
     */
    public PicApportProperties( File home ) throws IOException {
        this.home = home.getAbsoluteFile();
        File propFile = new File( this.home, PROPERTIES_FILE );
        // Without a file, props stays empty and every getter returns its default.
        if ( propFile.exists() ) {
            try ( InputStream in = new FileInputStream( propFile ) ) {
                props.load( in );
            }
        }
        ready = true;
    }

    /**
     * Only the names of the themes that ship with the pages are accepted; anything else gives
     * null.
     */
    public static String parseTheme( String theme ) {
        // matches tests the whole string, so only a single lowercase letter passes: "a" is
        // returned, while "ab", "A" and null give null.
        if ( theme != null && theme.matches( "[a-z]" ) ) {
            return theme;
        }
        return null;
    }

    public boolean isReady( ) {
        return ready;
    }

    /**
     * @return the raw value of a key, null if the settings file does not hold it
     */
    public String getVal( String key ) {
        // Unlike the typed getters, this returns the value untrimmed and has no default.
        return props.getProperty( key );
    }

    private String getString( String key, String def ) {
        String v = props.getProperty( key );
        // For example, " 8080 " gives "8080", while "   " or a missing key gives def.
        return ( v == null || v.trim().isEmpty() ) ? def : v.trim();
    }

    private int getInt( String key, int def ) {
        try {
            // A missing key turns def into text and parses it back. A value such as "80x" logs a
            // warning and returns def.
            return Integer.parseInt( getString( key, "" + def ) );
        }
        catch ( NumberFormatException e ) {
            GenLog.dumpWarningMessage( "PicApportProperties: invalid number for " + key );
            return def;
        }
    }

    private boolean getBoolean( String key, boolean def ) {
        // parseBoolean is true only for "true" in any case, so a value like "yes" gives false even
        // when the default is true.
        return Boolean.parseBoolean( getString( key, "" + def ) );
    }

    public File getPicApportHome( ) {
        return home;
    }

    public File getFileInPicApportHome( String name ) {
        return new File( home, name );
    }

    public int getTraceLevel( ) {
        return getInt( "log.tracelevel", 2 );
    }

    public String getBuildType( ) {
        return getString( "build.type", "min" );
    }

    // --- server

    public int getServerPort( ) {
        return getInt( "server.port", 8080 );
    }

    /**
     * @return the bind addresses (comma separated), null for all interfaces
     */
    public String[] getServerBinds( ) {
        String v = getString( "server.binds", null );
        // The pattern also eats spaces around the commas, so "a , b" gives ["a", "b"]. A missing
        // or blank key gives null.
        return v == null ? null : v.split( "\\s*,\\s*" );
    }

    public String getServerContextPath( ) {
        return getString( "server.contextpath", "/" );
    }

    /**
     * The path prefixed with the context path, e.g. "/pa/js/a.js" for context "/pa".
     */
    public String getUrlWithContext( String path ) {
        String ctx = getServerContextPath();
        // Drops one trailing slash, so context "/" adds nothing and "/x" stays "/x", while "/pa/"
        // turns "/x" into "/pa/x".
        if ( ctx.endsWith( "/" ) ) {
            ctx = ctx.substring( 0, ctx.length() - 1 );
        }
        return ctx + path;
    }

    public int getServerSessionTimeout( ) {
        return getInt( "server.sessiontimeout", 1800 );
    }

    public boolean getServerSSL( ) {
        return getBoolean( "server.ssl", false );
    }

    public String getServerSSLKeystore( ) {
        // By default the keystore is a file named keystore in the home folder.
        return getString( "server.ssl.keystore", getFileInPicApportHome( "keystore" ).getAbsolutePath() );
    }

    public char[] getServerSSLPassword( ) {
        // A missing password gives an empty array, not null.
        return getString( "server.ssl.password", "" ).toCharArray();
    }

    public String getServerSSLTruststore( ) {
        // The trust store and its password default to the keystore and its password, so one store
        // is enough unless both keys are set.
        return getString( "server.ssl.truststore", getServerSSLKeystore() );
    }

    public char[] getServerSSLTrustPassword( ) {
        return getString( "server.ssl.trustpassword", new String( getServerSSLPassword() ) ).toCharArray();
    }

    public boolean isWebApiEnabled( ) {
        return getBoolean( "webapi.enabled", false );
    }

    public boolean hasWebApiPublicContent( ) {
        return getBoolean( "webapi.public", false );
    }

    public boolean isWebApiPublicContentDirAllowed( ) {
        return getBoolean( "webapi.public.dirallowed", false );
    }

    public boolean isAllowOfflineMode( ) {
        return getBoolean( "client.offline", false );
    }

    // --- photos and robot

    /**
     * @return the absolute paths of the photo folders, keys robot.root.0, robot.root.1, …
     */
    public String[] getRootFileNames( ) {
        List<String> roots = new ArrayList<>();
        // Reads robot.root.0, robot.root.1 and so on, and stops at the first missing or blank
        // index; if robot.root.1 is absent, robot.root.2 is never read. Each root is turned into
        // an absolute path.
        for ( int i = 0; getString( "robot.root." + i, null ) != null; i++ ) {
            roots.add( PicApportUtil.getAbsolutePath( new File( getString( "robot.root." + i, null ) ) ) );
        }
        return roots.toArray( new String[roots.size()] );
    }

    public boolean getRobotAlwaysCreateId( ) {
        return getBoolean( "robot.alwayscreateid", false );
    }

    public int getRobotDaysKeepDeletedPhotos( ) {
        return getInt( "robot.dayskeepdeleted", 30 );
    }

    public int getMaxUpdatesBeforeReopen( ) {
        return getInt( "db.maxupdatesbeforereopen", 1000 );
    }

    public int getThumbHeight( ) {
        return getInt( "foto.thumb.height", 200 );
    }

    public int getThumbMode( ) {
        return getInt( "foto.thumb.mode", 0 );
    }

    public float getFotoThumbQuality( ) {
        try {
            // A value that is not a number falls back to 0.8 silently, without the warning that
            // getInt logs.
            return Float.parseFloat( getString( "foto.thumb.quality", "0.8" ) );
        }
        catch ( NumberFormatException e ) {
            return 0.8f;
        }
    }

    public String getFotoJpgScaleMethod( ) {
        return getString( "foto.jpg.scalemethod", "QUALITY" );
    }

    public int getFotoJpgUseCache( ) {
        return getInt( "foto.jpg.usecache", 0 );
    }

    public String getPan360Tags( ) {
        // The default holds two tags separated by a space.
        return getString( "foto.pan360tags", "pan360 panorama360" );
    }

    public String getPhoneticEncoderClassname( ) {
        return getString( "fuzzy.phoneticencoder", "org.apache.commons.codec.language.ColognePhonetic" );
    }

    // --- client (pages)

    public String getDefaultTheme( ) {
        return getString( "client.theme", "a" );
    }

    public int getClientTimeoutShortMillis( ) {
        return getInt( "client.timeout.short", 10000 );
    }

    public int getClientTimeoutLongMillis( ) {
        return getInt( "client.timeout.long", 60000 );
    }

    public int getClientDefaultViewTimeMillis( ) {
        return getInt( "client.viewtime", 5000 );
    }

    public int getNumThumbsBeforePause( ) {
        return getInt( "client.thumbsbeforepause", 50 );
    }

    public int getClientCssThumbHeight( ) {
        return getInt( "client.css.thumbheight", 150 );
    }

    public int getClientViewerMaxzoom( ) {
        return getInt( "client.viewer.maxzoom", 4 );
    }

    public boolean getClientViewerSnapview( ) {
        return getBoolean( "client.viewer.snapview", false );
    }

    public boolean getClientLoadOriginalWithGesture( ) {
        return getBoolean( "client.loadoriginalwithgesture", false );
    }

    public int getGeoMaxMarkers( ) {
        return getInt( "geo.maxmarkers", 1000 );
    }

    public int getGeoClusterSize( ) {
        return getInt( "geo.clustersize", 80 );
    }

    public int getGeoMarkerMargin( ) {
        return getInt( "geo.markermargin", 20 );
    }

    public int getGeoMaxZoom( ) {
        return getInt( "geo.maxzoom", 18 );
    }

    public String getGeoMapDefault( ) {
        return getString( "geo.map.default", "osm" );
    }

    public String getGeoMapKeyThunderforest( ) {
        // There is no default key; null means none is configured.
        return getString( "geo.map.key.thunderforest", null );
    }
}

/*
 * Builds the text fragments a PicApport page needs: meta and icon tags, CSS and script includes,
 * version strings, client settings and a fingerprint of those settings. Each public parse method
 * takes the request and returns a string. Three of them (favicon, includes and the plain URL list)
 * build their result once and keep it in a static field, so later calls return the same text. The
 * other methods read PicApportSession or PicApportProperties on every call. The two file arrays
 * set the order of both the include tags and the URL list.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;
import net.essc.util.Version;

import org.apache.commons.io.FileUtils;

public class PicApportGlobalServlet extends PicApportServerPageServlet
{

    /**
     * Resource bundle used only by parseHash, which looks up its two message keys here.
     */
    protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Lazily built caches; null means not built yet. Each one is filled on its first call from the
     * context URLs of the properties and is then returned unchanged while the class stays loaded,
     * so a later change to the context path does not show up in them.
     */
    private static String FAVICON_SECTION = null;
    private static String INCLUDE_SECTION = null;
    private static String APPCACHE_ALLSCRIPTS_AND_CSS = null;

    private final static String PA_JQM_THEME = "/css/picapport_theme.min.css";
    private final static String PA_JQM_THEME_ICONS = "/css/jquery.mobile.icons.min.css";
    private final static String PA_JQM_THEME_STRUCT = "/css/jquery.mobile.structure-1.4.5.min.css";
    private final static String JQ_JS = "/js/jquery-2.1.4.min.js";
    private final static String JQM_JS = "/js/jquery.mobile-1.4.5.min.js";
    private final static String BIGSCREEN_JS = "/js/bigscreen-2-0-5-min.js";
    private final static String ROWGRID_JS = "/js/jquery.row-grid.min.js";
    private final static String ICON_PACK_CSS = "/css/icon-pack-custom.css";
    private final static String LEAFLET_JS = "/js/leaflet.min.js";
    private final static String LEAFLET_CSS = "/css/leaflet.css";
    /**
     * The build-type suffix from PicApport.getBuildTypeForFiles() is read once, when the class
     * loads, and baked into every file name that uses it.
     */
    private final static String GEOCODER_JS = "/js/Control.Geocoder-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String GEOCODER_CSS = "/css/Control.Geocoder.css";
    private final static String LF_EASYBUTTON_JS = "/js/easy-button-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String LF_EASYBUTTON_CSS = "/css/easy-button-" + PicApport.getBuildTypeForFiles() + ".css";
    private final static String LF_PRUNE_CSS = "/css/LeafletStyleSheet.css";
    private final static String LF_PRUNE_JS = "/js/PruneCluster-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String JS_DROPZONE = "/js/dropzone-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String JS_QRCODE_JQ = "/js/jquery.qrcode-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String JS_QRCODE = "/js/qrcode-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String IMAGEVIEWER_CSS = "/css/imageviewer-" + PicApport.getBuildTypeForFiles() + ".css";
    public final static String IMAGEVIEWER_JS = "/js/imageviewer-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String JS_TASKBAR = "/js/taskbar-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String PA_JS_MOBILE_INIT = "/js/picapport-mobileinit-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_UTILS = "/js/picapport-utils-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_GLOBAL = "/js/picapport-global-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_HOME = "/js/picapport-page-start-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_DB = "/js/picapport-db-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_PAGE_HOME = "/js/picapport-page-home-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String PA_JS_PAGE_USER_MGMT = "/js/picapport-page-usermanagement-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_PAGE_THUMBS = "/js/picapport-page-thumbs-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_PAGE_SLIDESHOW = "/js/picapport-page-slideshow-" + PicApport.getBuildTypeForFiles() + ".js";
    private final static String PA_JS_PAGE_MAP = "/js/picapport-page-map-" + PicApport.getBuildTypeForFiles() + ".js";
    public final static String PA_CSS = "/css/picapport-" + PicApport.getBuildTypeForFiles() + ".css";
    public final static String PA_CSS_FONT = "/css/picapport-font-" + PicApport.getBuildTypeForFiles() + ".css";
    public final static String PA_JS_SW = "/js/picapport-sw-" + PicApport.getBuildTypeForFiles() + ".js";

    /**
     * Order of stylesheet links in parseIncludes and of CSS URLs in parseAllScriptsAndCSS. Among
     * rules of equal specificity the later stylesheet wins, so moving an entry can change how the
     * page looks.
     */
    private final static String[] ALL_CSS_FILES =
    {
        PA_JQM_THEME,
        PA_JQM_THEME_ICONS,
        PA_JQM_THEME_STRUCT,
        PA_CSS,
        PA_CSS_FONT,
        ICON_PACK_CSS,
        IMAGEVIEWER_CSS,
        LEAFLET_CSS,
        GEOCODER_CSS,
        LF_EASYBUTTON_CSS,
        LF_PRUNE_CSS
    };

    /**
     * Scripts run in the order listed, so each entry comes after the ones it may rely on: jQuery
     * first, the third-party libraries next, and the picapport utility, db, global and page
     * scripts last.
     */
    private final static String[] ALL_JS_FILES =
    {
        JQ_JS,
        PA_JS_MOBILE_INIT,
        JQM_JS,
        IMAGEVIEWER_JS,
        BIGSCREEN_JS,
        ROWGRID_JS,
        LEAFLET_JS,
        GEOCODER_JS,
        LF_EASYBUTTON_JS,
        LF_PRUNE_JS,
        JS_DROPZONE,
        JS_QRCODE_JQ,
        JS_QRCODE,
        JS_TASKBAR,
        PA_JS_UTILS,
        PA_JS_DB,
        PA_JS_GLOBAL,
        PA_JS_PAGE_HOME,
        PA_JS_PAGE_USER_MGMT,
        PA_JS_PAGE_THUMBS,
        PA_JS_PAGE_SLIDESHOW,
        PA_JS_PAGE_MAP,};

    public PicApportGlobalServlet()
    {
    } // PicApportGlobalServlet()

    /**
     * A theme parameter that PicApportProperties.parseTheme accepts is used as given. When
     * parseTheme returns null, for example because the parameter is missing, the session's default
     * theme is used instead.
     */
    public String parseDataTheme(HttpServletRequest request)
    {
        String theme = PicApportProperties.parseTheme(request.getParameter("theme"));
        if (theme != null)
        {
            return theme;
        }
        return PicApportSession.getProperties().getDefaultTheme();
    }

    /**
     * Fixed block of meta tags that does not depend on the request. It is rebuilt on every call,
     * unlike the cached sections.
     */
    public String parseMeta(HttpServletRequest request)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<meta name='description' content='PicApport - a simple Photo-Viewer' /> \n<meta name='author' content='Example Vendor' /> \n");
        sb.append("<meta name='keywords' content='PicApport, PaSeven, Fotoserver, photo server, private, privat, gallery' /> \n");
        sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' /> \n");
        sb.append("<meta name='apple-mobile-web-app-capable' content='yes' /> \n");
        sb.append("<meta name='apple-mobile-web-app-status-bar-style' content='black-translucent' /> \n");
        sb.append("<meta name='mobile-web-app-capable' content='yes' /> \n");
        sb.append("<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' /> \n");
        return sb.toString();
    }

    /**
     * Each icon path is prefixed through getUrlWithContext, so the links stay valid when the
     * server runs under a context path.
     */
    public String parseFavico(HttpServletRequest request)
    {
        if (null == FAVICON_SECTION)
        {
            PicApportProperties prop = PicApportProperties.getInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("<link rel='shortcut icon' href='").append(prop.getUrlWithContext("/images/picapport_favicon.png")).append("' type='image/png' /> \n");
            sb.append("<link rel='icon' href='").append(prop.getUrlWithContext("/images/picapport_favicon.png' type='image/png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' href='").append(prop.getUrlWithContext("/images/picapport_apple_touch_icon.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='57x57' href='").append(prop.getUrlWithContext("/images/picapport-apple-touch-icon-57x57.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='76x76' href='").append(prop.getUrlWithContext("/images/picapport_apple_touch_icon-ipad.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='114x114' href='").append(prop.getUrlWithContext("/images/picapport-apple-touch-icon-114x114.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='120x120' href='").append(prop.getUrlWithContext("/images/picapport_apple_touch_icon-iphone-retina.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='144x144' href='").append(prop.getUrlWithContext("/images/picapport-apple-touch-icon-144x144.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' sizes='152x152' href='").append(prop.getUrlWithContext("/images/picapport_apple_touch_icon-ipad-retina.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-icon' href='").append(prop.getUrlWithContext("/images/picapport_apple_touch_icon.png")).append("' /> \n");
            sb.append("<link rel='apple-touch-startup-image' href='").append(prop.getUrlWithContext("/images/splash_320px_colour.png")).append("' /> \n");
            sb.append("<link rel='shortcut icon' sizes='196x196' href='").append(prop.getUrlWithContext("/images/picapport_196x196_icon.png")).append("' /> \n");
            sb.append("<link rel='shortcut icon' sizes='128x128' href='").append(prop.getUrlWithContext("/images/picapport_128x128_icon.png")).append("' /> \n");
            sb.append("<meta name='picapport-msapplication-square70x70logo' content='").append(prop.getUrlWithContext("/images/smalltile.png")).append("' /> \n");
            sb.append("<meta name='picapport-msapplication-square150x150logo' content='").append(prop.getUrlWithContext("/images/mediumtile.png")).append("' /> \n");
            sb.append("<meta name='picapport-msapplication-wide310x150logo' content='").append(prop.getUrlWithContext("/images/widetile.png")).append("' /> \n");
            sb.append("<meta name='picapport-msapplication-square310x310logo' content='").append(prop.getUrlWithContext("/images/largetile.png")).append("' /> \n");
            FAVICON_SECTION = sb.toString();
        }
        return FAVICON_SECTION;
    }

    /**
     * Emits one stylesheet link per ALL_CSS_FILES entry, then one script tag per ALL_JS_FILES
     * entry. All CSS therefore comes before all scripts, each group in array order.
     */
    public String parseIncludes(HttpServletRequest request)
    {
        if (null == INCLUDE_SECTION)
        {
            PicApportProperties prop = PicApportProperties.getInstance();
            StringBuilder sb = new StringBuilder();
            for (String file : ALL_CSS_FILES)
            {
                sb.append("<link rel='stylesheet' type='text/css' href='" + prop.getUrlWithContext(file) + "' /> \n");
            }
            for (String file : ALL_JS_FILES)
            {
                sb.append("<script type='text/javascript' src='" + prop.getUrlWithContext(file) + "' ></script> \n");
            }
            INCLUDE_SECTION = sb.toString();
        }
        return INCLUDE_SECTION;
    }

    /**
     * Server context path as configured, returned on each call without caching.
     */
    public String parseSCP(HttpServletRequest request)
    {
        return PicApportProperties.getInstance().getServerContextPath();
    }

    /**
     * Same files and order as parseIncludes, but as bare context URLs, one per line, each ending
     * in a newline.
     */
    public String parseAllScriptsAndCSS(HttpServletRequest request)
    {
        if (null == APPCACHE_ALLSCRIPTS_AND_CSS)
        {
            PicApportProperties prop = PicApportProperties.getInstance();
            StringBuilder sb = new StringBuilder();
            for (String file : ALL_CSS_FILES)
            {
                sb.append(prop.getUrlWithContext(file) + "\n");
            }
            for (String file : ALL_JS_FILES)
            {
                sb.append(prop.getUrlWithContext(file) + "\n");
            }
            APPCACHE_ALLSCRIPTS_AND_CSS = sb.toString();
        }
        return APPCACHE_ALLSCRIPTS_AND_CSS;
    }

    public String parseVersion(HttpServletRequest request)
    {
        return PicApport.getVersionString();
    }

    public String parseVersionAbout(HttpServletRequest request)
    {
        return PicApport.getVersionStringForAbout();
    }

    public String parseCopyright(HttpServletRequest request)
    {
        return Version.getCopyrightString();
    }

    public String parseServletPath(HttpServletRequest request)
    {
        return PicApportServlet.getServletPath();
    }

    /**
     * Returns the pattern only when the shared format is a SimpleDateFormat. Any other DateFormat
     * yields an empty string rather than an exception.
     */
    public String parseEditMetaDateFormat(HttpServletRequest request)
    {
        if (SelectedMetadata.META_EDIT_DATE_FORMAT instanceof SimpleDateFormat)
        {
            SimpleDateFormat sdf = (SimpleDateFormat) SelectedMetadata.META_EDIT_DATE_FORMAT;
            return sdf.toPattern();
        }
        return "";
    }

    /**
     * Same rule as parseEditMetaDateFormat, applied to the time format.
     */
    public String parseEditMetaTimeFormat(HttpServletRequest request)
    {
        if (SelectedMetadata.META_EDIT_TIME_FORMAT instanceof SimpleDateFormat)
        {
            SimpleDateFormat sdf = (SimpleDateFormat) SelectedMetadata.META_EDIT_TIME_FORMAT;
            return sdf.toPattern();
        }
        return "";
    }

    /**
     * Any failure while fetching the script text gives an empty string. The error is logged with a
     * full dump at trace level 4 and as a single error entry otherwise.
     */
    public String parseCcUserManager2CryptCode(HttpServletRequest request)
    {
        try
        {
            return UserManager.getInstance().getCcum().getCryptJS().getJavascriptAsString();
        }
        catch (Exception e)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportGlobalServlet.parseCcUserManager2CryptCode", e);
            }
            return "";
        }
    }

    /**
     * Language of the server JVM, not of the browser that sent the request.
     */
    public String parseUserLanguage(HttpServletRequest request)
    {
        return System.getProperty("user.language");
    }

    /**
     * Unlike parseCcUserManager2CryptCode, exceptions from this lookup are not caught here.
     */
    public String parseCcUserManager2CryptCodeVersion(HttpServletRequest request)
    {
        return UserManager.getInstance().getCcum().getCryptJSVersion();
    }

    public String parseAppcacheTimestamp(HttpServletRequest request)
    {
        return PicApportStatus.getInstance().getAppCacheVersion();
    }

    /**
     * Read fresh on every call, so each rendered page gets a different value.
     */
    public String parseCurrentTimeInMillis(HttpServletRequest request)
    {
        return "" + System.currentTimeMillis();
    }

    /**
     * Combines the rootid and folder request parameters into one id string through RelativeFolder.
     */
    public String parsePathFromReq(HttpServletRequest request)
    {
        return RelativeFolder.createIdString(request.getParameter("rootid"), request.getParameter("folder"));
    }

    /**
     * With offline mode off the result is empty, so the page carries no manifest attribute.
     * Otherwise it returns attribute text of the form manifest="<context>/picapport.appcache".
     */
    public String parseCacheManifest(HttpServletRequest request)
    {

        PicApportProperties prop = PicApportProperties.getInstance();
        if (!prop.isAllowOfflineMode())
        {
            return "";
        }

        return "manifest=\"" + prop.getUrlWithContext("/picapport.appcache") + "\"";
    }

    public String parseParClientTimeoutShortMillis(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientTimeoutShortMillis();
    }

    public String parseParClientTimeoutLongMillis(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientTimeoutLongMillis();
    }

    public String parseParClientDefaultViewTimeMillis(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientDefaultViewTimeMillis();
    }

    /**
     * Integer division truncates: 4500 ms gives "4" and 999 ms gives "0".
     */
    public String parseParClientDefaultViewTimeSeconds(HttpServletRequest request)
    {
        return "" + (PicApportSession.getProperties().getClientDefaultViewTimeMillis() / 1000);
    }

    public String parseParClientNumThumbsBeforePause(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getNumThumbsBeforePause();
    }

    public String parseParClientPhysicalThumbHeight(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getThumbHeight();
    }

    public String parseParClientCssThumbHeight(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientCssThumbHeight();
    }

    public String parseParGeoMaxMarkers(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getGeoMaxMarkers();
    }

    public String parseParGeoClusterSize(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getGeoClusterSize();
    }

    public String parseParGeoMarkerMargin(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getGeoMarkerMargin();
    }

    public String parseParGeoMaxZoom(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getGeoMaxZoom();
    }

    public String parseParGeoMapDefault(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getGeoMapDefault();
    }

    /**
     * Returns a quoted JavaScript string literal. A null key gives '' and a key abc gives
     * '?apikey=abc'.
     */
    public String parseParGeoMapKeyThunderforest(HttpServletRequest request)
    {
        String apiKey = PicApportSession.getProperties().getGeoMapKeyThunderforest();
        return ((apiKey == null) ? "''" : "'?apikey=" + apiKey + "'");
    }

    public String parseParVersionAsValue(HttpServletRequest request)
    {
        return "" + PicApport.getVersionAsValue();
    }

    public String parseParClientViewerMaxzoom(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientViewerMaxzoom();
    }

    public String parseParClientViewerSnapview(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientViewerSnapview();
    }

    public String parseParClientLoadOriginalWithGesture(HttpServletRequest request)
    {
        return "" + PicApportSession.getProperties().getClientLoadOriginalWithGesture();
    }

    /**
     * Until the properties are ready, the result is the single resource string for the key
     * "public". After that, the "private" resource is formatted with the two property values read
     * below. The keys come from trimming the padded literals.
     */
    public String parseHash(HttpServletRequest request)
    {
        if (!PicApportSession.getProperties().isReady())
        {
            return res.getString(" public ".trim());
        }

        String Pia = PicApportSession.getProperties().getVal("Pia:Sane");
        String Nia = PicApportSession.getProperties().getVal("Nia:mies");
        return StringUtil.getFormattedString(res, "  private ".trim(), Pia, Nia);
    }

    /**
     * Joins every client setting, each followed by ';', plus the version value, the N.a.m.e.
     * property and, when the properties are ready, the name, modification time and length of each
     * visible file in the themes directory. A change to any of these changes the result.
     */
    public String parseUserThemeHash(HttpServletRequest request)
    {
        StringBuilder sb = new StringBuilder();

        PicApportProperties prop = PicApportSession.getProperties();
        sb.append(prop.getClientTimeoutShortMillis() + ";");
        sb.append(prop.getClientTimeoutLongMillis() + ";");
        sb.append(prop.getNumThumbsBeforePause() + ";");
        sb.append(prop.getThumbHeight() + ";");
        sb.append(prop.getClientCssThumbHeight() + ";");
        sb.append(prop.getClientDefaultViewTimeMillis() + ";");
        sb.append(prop.getGeoMaxMarkers() + ";");
        sb.append(prop.getGeoClusterSize() + ";");
        sb.append(prop.getGeoMarkerMargin() + ";");
        sb.append(prop.getGeoMaxZoom() + ";");
        sb.append(prop.getGeoMapDefault() + ";");
        sb.append(prop.getGeoMapKeyThunderforest() + ";");
        sb.append(PicApport.getVersionAsValue() + ";");
        sb.append(prop.getClientViewerMaxzoom() + ";");
        sb.append(prop.getClientViewerSnapview() + ";");
        sb.append(prop.getClientLoadOriginalWithGesture() + ";");
        sb.append(prop.getVal("N.a.m.e.") + ";");

        try
        {
            if (prop.isReady())
            {
                File themeD = prop.getFileInPicApportHome("themes");
                if (themeD.isDirectory())
                {
                    sb.append("Themes:");
                    // listFiles can return null, for example on an I/O error. The loop then
                    // throws, and the catch below appends the error marker instead.
                    for (File f : themeD.listFiles())
                    {
                        if (!f.isDirectory() && !f.isHidden())
                        {
                            sb.append(f.getName());
                            sb.append(":");
                            sb.append(f.lastModified());
                            sb.append(":");
                            sb.append(f.length());
                            sb.append(";");
                        }
                    }
                }
                else
                {
                    sb.append("Theme directory does not exist");
                }
            }
        }
        catch (Exception e)
        {
            sb.append("Theme Error occured");
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportGlobalServlet.parseUserThemeHash", e);
            }
        }

        // At trace level 4 the raw joined string is returned so it can be read. Otherwise the
        // result is its String.hashCode in decimal, which can be negative, e.g. "-1234".
        if (GenLog.isTracelevel(4))
        {
            return sb.toString();
        }

        return "" + sb.toString().hashCode();
    }

    /**
     * Content of themes/picapport.css in the PicApport home, read as UTF-8. It is empty when the
     * properties are not ready or when the file cannot be read, for example because it does not
     * exist.
     */
    public String parseUserThemeCss(HttpServletRequest request)
    {
        String userThemeCss = "";
        if (PicApportSession.getProperties().isReady())
        {
            try
            {
                File fiTheme = PicApportSession.getProperties().getFileInPicApportHome(
                    "themes" + File.separatorChar + "picapport.css");
                userThemeCss = FileUtils.readFileToString(fiTheme, "UTF8");
            }
            catch (Exception e)
            {
                userThemeCss = "";
            }
        }
        return userThemeCss;
    }

} // servlet

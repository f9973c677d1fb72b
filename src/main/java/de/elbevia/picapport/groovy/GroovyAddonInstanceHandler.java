package de.elbevia.picapport.groovy;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import net.essc.util.GenLog;

/** Hold an instance of a Groovy class.
 * This class is used for two purposes:
 * <ul>
 *  <li>hold groovy meta information for use in a HTML template file</li>
 *  <li>execute groovy code in two places: the frontend (templates) and the server side (processing photos)</li>
 * </ul>
 */
public final class GroovyAddonInstanceHandler {
    private final File                groovyFile;
    private final GroovyClassLoader   groovyClassLoader;
    private IPicApportGroovyAddon     currentAddonInstance;
    /**
     * Timestamp of the source file when it was last loaded successfully.
     */
    private long                      lastModified;
    private Map                       addonMeta     = null;
    private String                    version       = "@NA";
    private GroovyAddonContext        groovyAddonContext = null;

    private FunctionDescriptor        functionDescriptor = null;

    // ---------------------------------------------------------------------------------

    public GroovyAddonInstanceHandler( File groovyFile, IPicApportGroovyAddon addonInstance, GroovyClassLoader gcl ) {
        this.groovyFile = groovyFile;
        lastModified    = groovyFile.lastModified();
        groovyClassLoader = gcl;
        currentAddonInstance = addonInstance;
    }

    // ---------------------------------------------------------------------------------

    protected final synchronized IPicApportGroovyAddon getAddonInstance( boolean checkChange ) {
        try {
            long lm = groovyFile.lastModified();
            // Any difference triggers a reload, whether the file got older or newer. With
            // checkChange false, the file is never read again.
            if (( checkChange ) && ( lastModified != lm)) {
                final Object result = groovyClassLoader.createInstance(groovyFile);
                final Class superClass_old = currentAddonInstance.getClass().getSuperclass();
                final Class superClass_new = result.getClass().getSuperclass();

                // Check superclass.
                if ( superClass_old.equals( superClass_new ) ) {
                    currentAddonInstance=(IPicApportGroovyAddon) result;
                    runInit();
                    // This is set only after runInit() succeeds. If init throws, the new instance
                    // is already current but every checked call reloads again.
                    lastModified = lm;
                    if ( GenLog.isTracelevel( 4 )) {
                        GenLog.dumpDebugMessage("GroovyAddonInstanceHandler.getAddonInstance: Addon reloaded: " + groovyFile.getAbsolutePath());
                    }
                }else {
                    // This is caught below and only logged. The timestamp stays unchanged, so the
                    // rejection repeats on every checked call.
                    throw new RuntimeException( "Cannot change superclass of "+groovyFile.getAbsolutePath()+" during runtime." );
                }
            }
        }catch(Exception e) {
            if ( GenLog.isTracelevel( 4 )) {
                GenLog.dumpException( e );
            }else {
                GenLog.dumpExceptionError("GroovyAddonInstanceHandler.getAddonInstance", e );
            }
        }
        return currentAddonInstance;
    }

    // ---------------------------------------------------------------------------------

    protected void setGroovyAddonContext( GroovyAddonContext groovyAddonContext ) {
        this.groovyAddonContext = groovyAddonContext;
    }

    // ---------------------------------------------------------------------------------

    /** Call the init() function of the addon.<br>
     * Currently executed during startup and, if changed, during runtime.<br>
      * The result has to be a {@link Map} containing meta information.
      * In the example below the anonymous java.util.LinkedHashMap contains information about the addon
<code><pre>
{@code
    public Object init( IAddonContext addonContext ) {
        GenLog.dumpMessage( "init: MyAddon" );
        def map = [
            "type":     "PROCESSOR",
            "scope":    "PHOTO",
            "order":    2,
            "version":  "1.0",
            "feature": [
                "comment": 0,
                "order":   1,
                "function": "doSomething",
                "i18n": [
                    "name":        "myaddon",
                    "title":       "myaddon",
                    "tooltip":     "myaddon",
                    "description": "myaddon",
                    "version":     "doSomething 1.0"
                ]
            ],
            "i18n": [
                 "name"        : "myaddon",
                 "short"       : "myaddon",
                 "title"       : "myaddon",
                 "description" : "Example for an addon."
            ]
        ]
        return map
    }
}
</pre></code>
     */
    protected final void runInit() {
        // init() may return null. Then version keeps its previous value and i18n() falls back to
        // "@NA:".
        addonMeta = currentAddonInstance.init( groovyAddonContext );
        if ( null != functionDescriptor ) {
            functionDescriptor.updateMap(addonMeta);
        }
        if (( null != addonMeta ) && ( addonMeta.containsKey("version") )) {
            version = addonMeta.get("version").toString();
        }
    }

    // ---------------------------------------------------------------------------------

    public void setFunctionDescriptor( FunctionDescriptor functionDescriptor ) {
        this.functionDescriptor = functionDescriptor;
        // addonMeta is still null if this runs before runInit().
        this.functionDescriptor.updateMap(addonMeta);
    }

    // ---------------------------------------------------------------------------------

    /** Return the best matching i18n string in the map {@link #addonMeta}.<br>
     * @param key - the wanted i18n key.
     * @return an i18n Text or <code>"@NA:" + key</code> if not exists.
     */
    public String i18n( String key ) {
        String result = "@NA:" + key;
        try {
            // A key prefixed with the default language wins, e.g. "de.title" over "title". A
            // missing map lands in the catch and returns "@NA:" + key.
            Object result1 = ((Map)addonMeta.get("i18n")).get(key);
            Object result2 = ((Map)addonMeta.get("i18n")).get(Locale.getDefault().getLanguage()+"."+key);
            if ( null != result2 ) {
                result = result2.toString();
            }else if ( null != result1) {
                result = result1.toString();
            }
        }catch(Exception e) {
            GenLog.dumpException( e );
        }

        return result;
    }

    // ---------------------------------------------------------------------------------

    public Map getMetadata() {
        return addonMeta;
    }
    // ---------------------------------------------------------------------------------

    public String getVersion() {
        return version;
    }

}

package de.elbevia.picapport.groovy;

import com.drew.metadata.Tag;

import de.elbevia.picapport.selectionprocessors.ProcessorPluginMetadataDetailsGenerator;
import de.elbevia.picapport.selectionprocessors.RequestStatus;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is a helper for the {@link PhotoFileProcessor}.<br>
 * Based on the builder pattern the class helps to report runtime status from
 * the {@link PhotoFileProcessor} to the PicApport frontend.<br>
 * Each individual call to {@link PhotoFileProcessorResultGenerator}.add* and
 * the {@link PhotoFileProcessorResultGenerator}.commit should be a line in the
 * function processPhotoFile().<br>
 * A line may be:
 *
 * <code>
 *  mdg.add*( "Label-1", data-1 ).add*( "Label-2", data-2 ).commit( status );
 * </code>
 *
 */
public class PhotoFileProcessorResultGenerator {

    private final ProcessorPluginMetadataDetailsGenerator mdg;
    /**
     * Lets commit() without any preceding add emit nothing.
     */
    private boolean hasPendingData = false;
    /**
     * Keeps groups in insertion order. Adding a group twice replaces its value but keeps its first
     * position.
     */
    private Map groupMap = new LinkedHashMap<>();

    public PhotoFileProcessorResultGenerator( ProcessorPluginMetadataDetailsGenerator mdg ){
        this.mdg = mdg;
    }

    /** Add data to the next result.<br>
     * The group needs only added, if the same line has some other data.<br>
     * The content of data is optimized by content type<br>
     * If <em>data</em> is not JSONObject, List or Map kind it is
     * converted to a String via d.toString().
     */
    public PhotoFileProcessorResultGenerator addGroupData( String group, Object data ){
        hasPendingData = true;
        // Overloads are chosen by declared type, so a Map held in an Object variable lands here
        // and is stored as text.
        groupMap.put(group, data.toString() );
        return this;
    }

    public PhotoFileProcessorResultGenerator addGroupData( String group, Map data ){
        hasPendingData = true;
        groupMap.put(group, data );
        return this;
    }

    public PhotoFileProcessorResultGenerator addGroupData( String group, List data ){
        hasPendingData = true;
        groupMap.put(group, data );
        return this;
    }

    public PhotoFileProcessorResultGenerator addGroupData( String group, Collection<Tag> data ){
        hasPendingData = true;
        groupMap.put(group, data );
        return this;
    }

    public PhotoFileProcessorResultGenerator addGroupData( String group, JSONObject data ){
        hasPendingData = true;
        groupMap.put(group, data );
        return this;
    }

    public PhotoFileProcessorResultGenerator addGroupData( String group, Throwable data ){
        hasPendingData = true;
        groupMap.put(group, data);
        return this;
    }

    /** Finalize the result. */
    public PhotoFileProcessorResultGenerator commit( RequestStatus status ){
        // Passes -1 as the indent.
        return commit( status, -1 );
    }

    /** Finalize the result. */
    public PhotoFileProcessorResultGenerator commit( RequestStatus status, int aktueller_indent ){
        if ( hasPendingData ) {
            // Cleared before the hand-off. If addGroupsFromMap throws, the entries stay in the map
            // and go out with the next committed line.
            hasPendingData=false;
            mdg.addGroupsFromMap(status, aktueller_indent, groupMap, true);
            // The same map is reused for the next line, so it is emptied only after being passed
            // on.
            groupMap.clear();
        }
        return this;
    }
}

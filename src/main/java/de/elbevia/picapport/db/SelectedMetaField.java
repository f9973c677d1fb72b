package de.elbevia.picapport.db;

import org.json.JSONObject;

/**
 * One scalar field of the selected photos: its value is shown only when all photos have the same
 * value. Counterpart of SelectedMetaHashtag.
 */
public class SelectedMetaField {

    private String id;
    private String value = null;
    private boolean isCommon = true;

    public SelectedMetaField(String id) {
        this.id = id;
    }

    /**
     * A null value counts as the empty string, so a photo without a title breaks a common title.
     */
    public void addValue(String newValue) {
        String v = newValue == null ? "" : newValue;
        if (value == null) {
            value = v;
        } else if (!value.equals(v)) {
            isCommon = false;
        }
    }

    /**
     * Adds the common value; nothing when no value was added or the values differ.
     */
    public void addTo(JSONObject json) {
        if (value != null && isCommon) {
            json.put(id, value);
        }
    }
}

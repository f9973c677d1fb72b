/*
 * Wraps one XMP packet and gives typed access to the handful of properties the photo code reads
 * and writes. Each setter and its getter use the same namespace and property name, so a value
 * written through one is read back by the other. Keywords and persons are kept as XMP arrays
 * through private bag helpers that skip duplicates and can drop blank items. The static block
 * registers the prefixes of the three namespaces once, when the class is loaded, before any
 * instance touches them.
 */
package de.elbevia.imageutils;

import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

import net.essc.util.GenLog;

/**
 * The XMP packet of one photo. The setters write and the getters read the same properties:
 * dc:title, dc:description, xmp:Rating, xmp:CreateDate, dc:subject (keywords),
 * Iptc4xmpExt:PersonInImage (persons), the photo id and GPano:ProjectionType.
 */
public class CcXMPMetaData {

	/** Namespace of the photo id this program writes into the files. */
	public static final String NS_PHOTO = "http://ns.elbevia.de/photo/1.0/";
	/**
	 * Namespace of the panorama properties; this class only reads ProjectionType from it.
	 */
	public static final String NS_GPANO = "http://ns.google.com/photos/1.0/panorama/";

	private static final String PERSONS = "PersonInImage";
	private static final String SUBJECTS = "subject";

	static {
		// Registration must happen before any property in these namespaces is accessed or
		// serialized. A failure is only logged, and the class still loads.
		try {
			XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_PHOTO, "paphoto");
			XMPMetaFactory.getSchemaRegistry().registerNamespace(NS_GPANO, "GPano");
			XMPMetaFactory.getSchemaRegistry().registerNamespace(XMPConst.NS_IPTCEXT, "Iptc4xmpExt");
		} catch (XMPException e) {
			GenLog.dumpException(e);
		}
	}

	private final XMPMeta xmpMeta;

	/** Wraps the given packet, or an empty one for null. */
	public CcXMPMetaData(XMPMeta xmpMeta) {
		// A null packet becomes a new empty one, so every method can use xmpMeta without a null
		// check.
		this.xmpMeta = (null == xmpMeta) ? XMPMetaFactory.create() : xmpMeta;
	}

	XMPMeta getXmpMeta() {
		return xmpMeta;
	}

	public void setTitle(String title) throws XMPException {
		setLangAlt("title", title);
	}

	public String getTitle() throws XMPException {
		return getLangAlt("title");
	}

	public void setDescription(String description) throws XMPException {
		setLangAlt("description", description);
	}

	public String getDescription() throws XMPException {
		return getLangAlt("description");
	}

	public void setRating(int rating) throws XMPException {
		xmpMeta.setPropertyInteger(XMPConst.NS_XMP, "Rating", rating);
	}

	/** xmp:Rating, which some writers store as a decimal ("3.0"); null when absent. */
	public Integer getRating() throws XMPException {
		String rating = xmpMeta.getPropertyString(XMPConst.NS_XMP, "Rating");
		// Rounds decimals to the nearest whole number, so "3.0" gives 3 and "2.5" gives 3. A text
		// that is not a number throws NumberFormatException.
		return (null == rating || rating.trim().isEmpty()) ? null : (int) Math.round(Double.parseDouble(rating.trim()));
	}

	public void setCreationDate(Calendar date) throws XMPException {
		xmpMeta.setPropertyCalendar(XMPConst.NS_XMP, "CreateDate", date);
	}

	public Calendar getCreationDate() throws XMPException {
		// Checks for the property first, so an absent date gives null.
		return xmpMeta.doesPropertyExist(XMPConst.NS_XMP, "CreateDate") ? xmpMeta.getPropertyCalendar(XMPConst.NS_XMP, "CreateDate") : null;
	}

	public void clearSubjects() {
		xmpMeta.deleteProperty(XMPConst.NS_DC, SUBJECTS);
	}

	public void addSubjects(Set<String> subjects) throws XMPException {
		addToBag(XMPConst.NS_DC, SUBJECTS, subjects);
	}

	public void setRemoveEmptySubjects(boolean remove) throws XMPException {
		if (remove) {
			removeEmpty(XMPConst.NS_DC, SUBJECTS);
		}
	}

	public Set<String> getSubjects() throws XMPException {
		return getBag(XMPConst.NS_DC, SUBJECTS);
	}

	/** The keywords separated by ";", the form of the EXIF XPKeywords tag. */
	public String getSubjectsAsDelimitedString() throws XMPException {
		return String.join(";", getSubjects());
	}

	public void clearPersons() {
		xmpMeta.deleteProperty(XMPConst.NS_IPTCEXT, PERSONS);
	}

	public void addPersons(Set<String> persons) throws XMPException {
		addToBag(XMPConst.NS_IPTCEXT, PERSONS, persons);
	}

	public void setRemoveEmptyPersons(boolean remove) throws XMPException {
		if (remove) {
			removeEmpty(XMPConst.NS_IPTCEXT, PERSONS);
		}
	}

	public Set<String> getPersons() throws XMPException {
		return getBag(XMPConst.NS_IPTCEXT, PERSONS);
	}

	public void setPhotoId(String photoId) throws XMPException {
		xmpMeta.setProperty(NS_PHOTO, "PhotoID", photoId);
	}

	public String getPhotoId() throws XMPException {
		return xmpMeta.getPropertyString(NS_PHOTO, "PhotoID");
	}

	public String getProjectionType() throws XMPException {
		return xmpMeta.getPropertyString(NS_GPANO, "ProjectionType");
	}

	/** An empty or null text removes the property. */
	private void setLangAlt(String name, String text) throws XMPException {
		// Deleting rather than storing "" keeps getLangAlt returning null for a cleared title or
		// description.
		if (null == text || text.isEmpty()) {
			xmpMeta.deleteProperty(XMPConst.NS_DC, name);
		} else {
			// Writes the x-default alternative with an empty generic language; getLangAlt reads
			// the same entry back.
			xmpMeta.setLocalizedText(XMPConst.NS_DC, name, "", XMPConst.X_DEFAULT, text);
		}
	}

	private String getLangAlt(String name) throws XMPException {
		return xmpMeta.doesPropertyExist(XMPConst.NS_DC, name)
			? xmpMeta.getLocalizedText(XMPConst.NS_DC, name, "", XMPConst.X_DEFAULT).getValue()
			: null;
	}

	private void addToBag(String ns, String name, Set<String> values) throws XMPException {
		Set<String> present = getBag(ns, name);
		for (String value : values) {
			// add returns false for values that are already in the array or repeated in the input,
			// so each value is appended only once. appendArrayItem creates the array when it is
			// missing.
			if (present.add(value)) {
				xmpMeta.appendArrayItem(ns, name, new PropertyOptions().setArray(true), value, null);
			}
		}
	}

	/** Drops blank items; an array left empty is removed. */
	private void removeEmpty(String ns, String name) throws XMPException {
		// XMP arrays are 1-based. The loop walks downward because deleting an item shifts every
		// later index down by one.
		for (int i = xmpMeta.countArrayItems(ns, name); i > 0; i--) {
			if (xmpMeta.getArrayItem(ns, name, i).getValue().trim().isEmpty()) {
				xmpMeta.deleteArrayItem(ns, name, i);
			}
		}
		// The existence check keeps countArrayItems from running on a property that was never
		// there.
		if (xmpMeta.doesPropertyExist(ns, name) && xmpMeta.countArrayItems(ns, name) == 0) {
			xmpMeta.deleteProperty(ns, name);
		}
	}

	private Set<String> getBag(String ns, String name) throws XMPException {
		Set<String> values = new LinkedHashSet<>();
		// An absent property counts as zero items, so the result is an empty set rather than null.
		int count = xmpMeta.doesPropertyExist(ns, name) ? xmpMeta.countArrayItems(ns, name) : 0;
		for (int i = 1; i <= count; i++) {
			values.add(xmpMeta.getArrayItem(ns, name, i).getValue());
		}
		return values;
	}
}

/*
 * Builds one HTML metadata report for a batch of photos in a single shared StringBuilder. Each
 * addPhoto or addPhotoError call appends one per-photo block: a thumbnail column, then sections of
 * labelled fields. The first such block also opens an outer pa-mainmeta div.
 * getProcessorPluginResult closes that div and wraps the text as an HTML result, or returns null
 * if no photo was added. Values go through escapeHtml, except the prebuilt rating markup. Field
 * labels are resource keys resolved in appendField. Each call to getProcessorPluginResult appends
 * another closing div.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.essc.util.GenLog;

import org.apache.commons.io.FilenameUtils;

public class ProcessorPluginMetadataDetailsGenerator {

	protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	private static DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	/**
	 * Read once per generator from the properties and sent as the cy parameter of every thumbnail
	 * URL.
	 */
	private String thumbHeight = "" + PicApportProperties.getInstance().getClientCssThumbHeight();

	/**
	 * Set by addImageColumn; while false, getProcessorPluginResult returns null instead of an
	 * empty report.
	 */
	private boolean hasResults = false;
	/**
	 * Counts per-photo columns; only its zero value matters, to open the outer div exactly once.
	 */
	private int sequence = 0;
	private String title = "PicApport";
	private StringBuilder result = new StringBuilder();

	public ProcessorPluginMetadataDetailsGenerator() {
	}

	public void addPhoto(RequestStatus rs, int photoid, int index, PhotoInFileSystem pifs, Photo meta, Usertags usertags, String[] likers) {

		// addImageColumn opens the per-photo div that the final append closes. The opening and
		// closing calls must stay balanced.
		addImageColumn(rs, meta, index);
		addCameraData(meta);
		addPhotoMetaData(meta, pifs);
		addList(res.getString("MetaKeywords"), meta.getKeywordsAsList());
		addList(res.getString("MetaPersons"), meta.getPersonsAsList());
		// likers is iterated directly in addUserTags, so it must be an array, possibly empty,
		// never null.
		addUserTags(usertags.getTagsAsList(), likers);
		result.append("</div>");
	}

	public void addImageColumn(RequestStatus rs, Photo meta, int index) {
		this.hasResults = true;
		// The outer div opened here stays open across all photos and is closed only by
		// generateHtml.
		if (sequence == 0) {
			result.append("<div class='pa-mainmeta'>");
		}

		result.append("<div class='pa-meta-items'>");
		// For example vid 3, index 7 and a thumb height of 200 give the URL
		// "lp?vid=3&index=7&cy=200".
		addImage(meta, "lp?vid=" + rs.getVid() + "&index=" + index + "&cy=" + this.thumbHeight);
		sequence++;

	}

	public void addPhotoError(RequestStatus rs, int photoid, int index, PhotoInFileSystem pifs, Exception ex) {
		// Passing null meta makes addImage emit only the thumbnail without the date, size and
		// coordinates table.
		addImageColumn(rs, null, index);
		addError(ex);
		result.append("</div>");
	}

	private void addError(Exception ex) {
		result.append("<div class='pa-meta-item'><h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml(res.getString("Error")));
		result.append("</h3><table>");
		result.append("<tr><td class='pa-tag-label'></td><td class='pa-tag-value pa-message-error'>");
		result.append(PicApportResourceServlet.escapeHtml(ex.getLocalizedMessage()));
		result.append("</td></tr>");
		result.append("</table></div>");
	}

	private void addCameraData(Photo meta) {
		result.append("<div class='pa-meta-item'><h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml("Exif"));
		result.append("</h3><table>");
		appendField("MetaCamera", meta.getMake());
		appendField("MetaCameraModel", meta.getModel());
		appendField("MetaSoftware", meta.getSoftware());
		appendField("MetaLens", meta.getLens());
		appendField("MetaFocalLength", meta.getFocalLength());
		appendField("MetaApertureValue", meta.getApertureValue());
		appendField("MetaExposureTime", meta.getExposureTime());
		appendField("MetaIsoSpeed", meta.getIsoSpeed());
		result.append("</table></div>");

	}

	private void addPhotoMetaData(Photo meta, PhotoInFileSystem pifs) {
		result.append("<div class='pa-meta-item'><h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml(res.getString("Metadata")));
		result.append("</h3><table>");
		appendField("Exif-Title", meta.getTitle());
		appendField("MetaDescription", meta.getDescription());
		// Built as markup and passed with escaping off so the span survives; a normalized rating
		// of 3 yields class "r3".
		appendField("MetaRating", "<span class='pa-meta-rating th-rating r" + meta.getNormalizedRating() + "'/>", false, false);
		appendField("MetaLikes", "" + meta.getNormalizedLikes());

		appendField("MetaPhotoID", meta.getPhotoID());
		try {
			// If the canonical path fails, only a location row holding the exception message is
			// shown and the file name row is left out.
			String path = pifs.getOriginalFile().getCanonicalPath();
			appendField("MetaFileName", FilenameUtils.getName(path));
			appendField("MetaFileLocation", FilenameUtils.getFullPath(path));
		} catch (IOException e) {
			appendField("MetaFileLocation", e.getLocalizedMessage());
		}

		// breakAll adds the pa-tag-value-break class so the long full-text value can wrap.
		appendField("MetaFullText", meta.getTextSearch(), true, true);
		result.append("</table></div>");

	}

	private void addList(String head, List<String> entries) {
		result.append("<div class='pa-meta-item'><h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml(head));
		result.append("</h3><table>");
		for (String one : entries) {
			result.append("<tr><td class='pa-tag-label'>-</td><td class='pa-tag-value'>");
			result.append(PicApportResourceServlet.escapeHtml(one));
			result.append("</td></tr>");
		}
		result.append("</table></div>");

	}

	private void addUserTags(List<String> entries, String[] likers) {
		result.append("<div class='pa-meta-item'><h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml(res.getString("MetaMyTags")));
		result.append("</h3><p class='pa-meta-item-tags'>");
		StringBuilder tags = new StringBuilder();
		String sep = "";
		// sep is empty before the first entry, so tags "a" and "b" become "a, b". An empty list
		// leaves an empty paragraph.
		for (String one : entries) {
			tags.append(sep);
			tags.append(PicApportResourceServlet.escapeHtml(one));
			sep = ", ";
		}
		result.append(tags);
		result.append("</p>");
		result.append("<h3 class='pa-meta-head'>");
		result.append(PicApportResourceServlet.escapeHtml(res.getString("MetaLikedBy")));
		result.append("</h3><p class='pa-meta-item-tags'>");
		StringBuilder likedby = new StringBuilder();
		sep = "";
		for (String one : likers) {
			likedby.append(sep);
			likedby.append(PicApportResourceServlet.escapeHtml(one));
			sep = ", ";
		}
		result.append(likedby);
		result.append("</p>");
		result.append("</div>");

	}

	private void addImage(Photo meta, String imgurl) {
		result.append("<div class='pa-meta-item'>");
		result.append("<img src='" + imgurl + "'>");
		if (null != meta) {

			result.append("<table>");
			this.appendField("MetaDateTimeOriginal", meta.getCreationDateAsString());
			this.appendField("MetaSize", "" + meta.getWidth() + " x " + meta.getHeight());

			if (meta.hasGeoCoordinates()) {
				// String.format uses the default locale, so the decimal separator can be a comma.
				this.appendField("MetaLatitude", String.format("%.8f", meta.getLatitude()));
				this.appendField("MetaLongitude", String.format("%.8f", meta.getLongitude()));
			}
			result.append("</table>");
		}
		result.append("</div>");
	}

	private void appendField(String text, String value) {
		this.appendField(text, value, true, false);
	}

	private void appendField(String text, String value, boolean escape, boolean breakAll) {
		// A null or whitespace-only value produces no row at all, label included.
		if (null == value)
			return;
		if (value.trim().length() > 0) {
			String key = text;
			try {
				// The text is a bundle key. A missing key throws MissingResourceException, which
				// is logged, and the raw key is shown as the label.
				text = res.getString(text);
				if (null == text)
					text = key;
			} catch (Exception ex) {
				GenLog.dumpException(ex);
				text = key;
			}
			result.append("<tr><td class='pa-tag-label'>");
			result.append(PicApportResourceServlet.escapeHtml(text));
			result.append(":</td><td class='pa-tag-value" + (breakAll ? " pa-tag-value-break" : "") + "'>");
			// Escaping is turned off only for markup built by this class, such as the rating span.
			result.append(escape ? PicApportResourceServlet.escapeHtml(value) : value);
			result.append("</td></tr>");
		}
	}

	private void addFileInfo(PhotoInFileSystem pifs) {
		result.append("<td>");
		result.append(dateFormat.format(new Date(pifs.getLastModified())));
		result.append("<br/>");
		result.append(PicApportResourceServlet.escapeHtml(pifs.getOriginalFile().getAbsolutePath()));
		if (pifs.isCreatedByPlugin()) {
			result.append("<br/>");
			result.append(PicApportResourceServlet.escapeHtml(pifs.getFileWithJpgImage().getAbsolutePath()));
		}
		result.append("</td>");

	}

	private void addColumn(Object content) {
		result.append("<td>");
		result.append(PicApportResourceServlet.escapeHtml(content.toString()));
		result.append("</td>");
	}

	/**
	 * Closes the pa-mainmeta div opened by the first addImageColumn call.
	 */
	private String generateHtml() {
		result.append("</div>");
		return result.toString();
	}

	public ProcessorPluginResult getProcessorPluginResult() {
		// Returns null when neither addPhoto nor addPhotoError was called.
		if (hasResults) {
			return new ProcessorPluginResult(ProcessorPluginResult.ReturnType.HTML, this.title, generateHtml());
		} else {
			return null;
		}
	}

}

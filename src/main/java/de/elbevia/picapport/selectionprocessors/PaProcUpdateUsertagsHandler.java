/*
 * Adds or removes a set of user tags on each selected photo for the calling user, and re-exports
 * that user's tags when the run ends if any photo was changed. init reads the action and the tag
 * text from the request JSON. processPhoto is then called once per photo and merges that list into
 * the user's stored tags, writing only on change. terminate runs last. The resulting tags of each
 * successfully processed photo are gathered into mtUsertags for getOptionalJsonResult, while
 * per-photo failures are counted and reported through pprg instead of ending the run.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.SelectedMetaHashtag;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserManager;

import java.util.ResourceBundle;

import net.essc.util.GenLog;

import org.json.JSONObject;

public class PaProcUpdateUsertagsHandler implements IPicApportPhotoProcessorPlugin {

	protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport update usertags");
	private boolean dbWasUpdated = false;
	private int numSuccessful = 0;

	private TagList tags;
	private SelectedMetaHashtag mtUsertags = new SelectedMetaHashtag("usertags");

	private boolean addTags = false;
	private int photoCount = 0;

	@Override
	public void init(RequestStatus rs) {

		JSONObject jsonDataIn = rs.getJsonDataIn();

		// Any action other than "add-usertags" leaves addTags false, so the run removes the tags
		// instead.
		if ("add-usertags".equals(jsonDataIn.getString("action"))) {
			this.addTags = true;
		}

		tags = new TagList(jsonDataIn.getString("value"), true, true);

	}

	@Override
	public void terminate(String user, RequestStatus rs) throws Exception {
		if (dbWasUpdated) {
			UserManager.getInstance().exportUserTags(user);
		}

	}

	@Override
	public boolean processPhoto(String user, DbWrapper dbw, RequestStatus rs, int photoid, int index, PhotoInFileSystem pifs) throws Exception {

		boolean photoUpdated = false;
		this.photoCount++;
		try {
			Usertags allUsertags = dbw.getUserTagsForPhoto(dbw.getPhotoDocument(photoid), user);
			TagList usertag = new TagList(allUsertags.getTags(), true, true);
			if (this.addTags)
				photoUpdated = usertag.addTags(tags);
			else
				photoUpdated = usertag.removeTags(tags, true);
			// The database write happens only when addTags or removeTags changed the list.
			// Unchanged photos cost a read only.
			if (photoUpdated) {
				dbWasUpdated = true;
				allUsertags.setTags(usertag.toString());

				dbw.updateUserTags(allUsertags, false);
			}
			// Collects the photo's resulting tags even when nothing changed, so the refresh result
			// covers every successfully processed photo.
			mtUsertags.addTags(usertag.toStringList());
			this.numSuccessful++;
		} catch (Exception ex) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(ex);
			} else {
				GenLog.dumpExceptionError("PaProcUpdateUsertagsHandler.processPhoto", ex);
			}
			// The exception is swallowed here, so one bad photo is reported and counted while the
			// loop goes on with the next.
			rs.incrementProblems();
			pprg.addPhoto(ex, rs, photoid, index, pifs);
		}
		return photoUpdated;
	}

	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		return pprg.getProcessorPluginResult();
	}

	@Override
	public JSONObject getOptionalJsonResult(boolean refresh)
	{   JSONObject retval = null;
	    if (refresh)
	    {   retval = new JSONObject();
	        this.mtUsertags.addTo(retval, true);
	    }
	    return retval;
	}
}

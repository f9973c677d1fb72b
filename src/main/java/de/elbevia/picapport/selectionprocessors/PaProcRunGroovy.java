/*
 * Runs a Groovy add-on as a photo processor over a selection of photos. init picks the add-on
 * descriptor from the request JSON, applies the user's parameters under a permission check and
 * calls the script's start hook. processPhoto then wraps each photo and hands it to the script,
 * and terminate calls the stop hook. All three share one execution context and its result
 * generator, which each step commits into the RequestStatus and copies into its report. init must
 * run first, because the other methods read the descriptor it sets.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.groovy.AddonExecutionContext;
import de.elbevia.picapport.groovy.FileToProcess;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.groovy.PhotoFileProcessorDescriptor;
import de.elbevia.picapport.groovy.PhotoFileProcessorResultGenerator;

import java.util.ResourceBundle;

import net.essc.util.GenLog;

import org.json.JSONObject;

public class PaProcRunGroovy implements IPicApportPhotoProcessorPlugin {

    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	private boolean									dbWasUpdated					= false;
	/**
	 * Counts photos whose script call and commit both finished without throwing.
	 */
	private int										numSuccessful					= 0;
	private PhotoFileProcessorDescriptor						photoFileProcessorDescriptor		= null;
	/**
	 * The result generator in the next field wraps this same instance, so what the script reports
	 * is what getProcessorPluginResult returns.
	 */
	private final ProcessorPluginMetadataDetailsGenerator				ppmdg							= new ProcessorPluginMetadataDetailsGenerator();
	private final AddonExecutionContext						pluginExecutionContext			= new AddonExecutionContext(new PhotoFileProcessorResultGenerator(ppmdg));



	public PaProcRunGroovy() {
	}



	@Override
	public void init(RequestStatus status) {
		// The status is stored before the start hook runs, so the context already refers to this
		// request when the script starts.
		this.pluginExecutionContext.setRequestStatus(status);
		this.photoFileProcessorDescriptor = GroovyManager.getInstance().getPhotoFileProcessorDescriptor(status.getJsonDataIn());
		// org.json's getJSONObject throws if the request has no "pars" object, so init fails
		// before any script hook is called.
		JSONObject plugin = status.getJsonDataIn().getJSONObject("pars");
		this.photoFileProcessorDescriptor.getFunctionDescriptor().putAddonParameterWithPermissionCheck(status.getUserSession(), this.pluginExecutionContext, plugin);
		if (GenLog.isTracelevel(4))
			GenLog.dumpDebugMessage("PaProcRunGroovy.init: Run Start for Plugin:" + this.photoFileProcessorDescriptor.getID() + " params:" + this.pluginExecutionContext);
		// Only this call passes true to getPhotoFileProcessor; processPhoto and terminate pass
		// false.
		this.photoFileProcessorDescriptor.getPhotoFileProcessor(true).start(this.photoFileProcessorDescriptor.getGroovyAddonContext(), this.pluginExecutionContext);
		// This commit has no photo index, because no photo has been processed yet.
		this.pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(status);
		status.setReport(this.pluginExecutionContext.getShowResults());
	}



	@Override
	public void terminate(String userId, RequestStatus status) throws Exception {
		if (GenLog.isTracelevel(4))
			GenLog.dumpDebugMessage("PaProcRunGroovy.terminate: Run Stop for Plugin:" + this.photoFileProcessorDescriptor.getID());
		// Results produced by the stop hook are committed and reported just like those of start.
		this.photoFileProcessorDescriptor.getPhotoFileProcessor(false).stop(this.photoFileProcessorDescriptor.getGroovyAddonContext(), this.pluginExecutionContext);
		this.pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(status);
		status.setReport(this.pluginExecutionContext.getShowResults());
	}



	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		return this.ppmdg.getProcessorPluginResult();
	}



	@Override
	public boolean processPhoto(String userId, DbWrapper dbWrapper, RequestStatus status,
		int photoId, int index, PhotoInFileSystem photoInFileSystem) throws Exception {
		try {
			FileToProcess ftp = new FileToProcess(userId, dbWrapper, photoInFileSystem, photoId, index);
			if (GenLog.isTracelevel(4)) {
				StringBuilder sb = new StringBuilder();
				sb.append("PaProcRunGroovy.processPhoto[").append(ftp.getSequenceNumber()).append("]: uid=").append(ftp.getUserId());
				sb.append(" jpg=").append(ftp.getFileWithJpgImage().getAbsolutePath());
				if (ftp.isCreatedByPlugin())
					sb.append(" orig=").append(ftp.getOriginalFile().getAbsolutePath());
				GenLog.dumpDebugMessage(sb.toString());
			}
			try {
				this.photoFileProcessorDescriptor.getPhotoFileProcessor(false).processPhotoFile(this.photoFileProcessorDescriptor.getGroovyAddonContext(), this.pluginExecutionContext, ftp);
			} finally {
				// The extra files are unlocked even when the script throws; the exception then
				// reaches the outer catch.
				ftp.unlockAllExtraFiles();
			}
			// Results are committed after every photo, with its index, so the report follows
			// progress during the run.
			this.pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(status, index);
			status.setReport(this.pluginExecutionContext.getShowResults());
			this.dbWasUpdated = false;
			this.numSuccessful++;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4))
				GenLog.dumpException(e);
			else
				GenLog.dumpExceptionError("PaProcRunGroovy.processPhoto", e);
			status.incrementProblems();
			String groovyFileNameWithLineNumber = null;
			for (StackTraceElement ste : e.getStackTrace()) {
				String fn = ste.getFileName();
				if (null != fn && fn.trim().toLowerCase().endsWith(".groovy")) {
					groovyFileNameWithLineNumber = "in " + fn + " line " + ste.getLineNumber();
					break;
				}
			}
			// The exception is recorded under an "Unexpected Error" group and committed with this
			// photo's index.
			this.pluginExecutionContext.getPhotoFileProcessorResultGenerator().addGroupData("Unexpected Error", e);
			this.pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(status, index);
		}
		// Returns false on both the success path and the failure path.
		return false;
	}



	/*
	 *  (non-Javadoc)
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#getOptionalJsonResult(boolean)
	 */
	@Override
	public JSONObject getOptionalJsonResult(boolean extended) {
		return null;
	}
}

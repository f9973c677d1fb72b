package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserSession;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.essc.util.GenLog;

import org.json.JSONObject;

/**
 * Class to handle the processing of selected files. A run is started in the background with
 * {@link #startProcessor(String, JSONObject, PicApportFotoList, int[], int)} and its progress is polled
 * by the client using followup calls to {@link #continueProcessor(String, JSONObject, boolean)}.
 *
 */
public class PhotoSelectionProcessor implements Runnable {

	// state of the processor
	private volatile UserSession userSession;
	private volatile ExecutorService executor;
	private volatile RequestStatus requestStatus;

	/**
	 * Created for each run in startProcessor and counted down when run() ends. continueProcessor
	 * waits on it for up to 500 ms.
	 */
	private CountDownLatch signalTermination = null;

	public PhotoSelectionProcessor(UserSession userSession, ExecutorService executor) {
		this.userSession = userSession;
		this.executor = executor;
		this.requestStatus = new RequestStatus();
	}

	/**
	 * Start a new processor run on the executor and return immediately.
	 * 
	 * @param processorId ID of the processor to start
	 * @param jsonDataIn additional parameters to configure the processor
	 * @param fl the list of files to process
	 * @param indexList client side indexes of the files to process
	 * @param vid id of the view session the files were selected in
	 * @return verification id for followup calls of the client
	 */
	public String startProcessor(String processorId, JSONObject jsonDataIn, PicApportFotoList fl, int[] indexList, int vid) throws Exception {

		// Locking requestStatus serialises concurrent starts on this instance.
		synchronized (requestStatus) {
			try {
				String token = requestStatus.initForStart(processorId, jsonDataIn, fl, indexList, vid);
				IPicApportPhotoProcessorPlugin procInstance = PhotoProcessorFactory.createProcessorInstance(userSession, processorId);
				requestStatus.setProcessorInstance(procInstance);
				// The latch must exist before the task reaches the executor, because run() counts
				// it down in its finally block.
				this.signalTermination = new CountDownLatch(1);
				this.executor.execute(this);
				return token;
			} catch (Exception e) {
				// The status is marked as failed before rethrowing, so a later poll sees the
				// error.
				requestStatus.signalTerminatedByError(e);
				throw e;
			}
		}

	}

	/**
	 * Continue the current processing run, called from the client to continue. The caller may request an abort.
	 * 
	 * @param token token of the run, to check for correct task (client with reload, etc.)
	 * @param jsonDataIn additional parameters to configure the processor
	 * @param abort true of the caller wants to abort the current operation
	 * @return a ResultStatus with current information
	 */
	public RequestStatus continueProcessor(String token, JSONObject jsonDataIn, boolean abort) {

		try {
			requestStatus.checkValidToken(token);
			// Abort only sets a request. run() checks it before each photo, so the photo in
			// progress still finishes.
			if (abort)
				requestStatus.requestAbort();
			// wait a short time for the run to terminate
			signalTermination.await(500L, TimeUnit.MILLISECONDS);

		} catch (InterruptedException ex) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(ex);
			} else {
				GenLog.dumpExceptionError("PhotoSelectionProcessor.continueProcessor", ex);
			}
			requestStatus.signalTerminatedByError(ex);
		}
		// Runs on every poll, whether or not the run ended within the wait.
		requestStatus.handleResult();
		return requestStatus;

	}

	@Override
	public void run() {
		String user = userSession.getUid();
		try {

			PicApportFotoList fl = requestStatus.getFileList();
			JSONObject jsonDataIn = requestStatus.getJsonDataIn();
			// database connection is released when the block is left
			try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
				int[] photoids = dbw.loadPhotoIds(fl);
				int indexList[] = requestStatus.getIndexList();

				// Photo ids and client indexes are paired by position, so their lengths must
				// match.
				if (indexList.length != photoids.length)
					throw new IllegalStateException("indexList.length differs from photoIds.length");

				for (int idx = 0; idx < fl.size(); idx++) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpDebugMessage("PhotoSelectionProcessor.processFile: Proc=" + requestStatus.getProcessor() + " file=" + fl.get(idx)
								+ " data=" + jsonDataIn.toString());
					}
					// Abort is honoured between photos. An aborted run still reaches terminate in
					// the finally block.
					if (requestStatus.isAbortRequested()) {
						requestStatus.signalAborted();
						return;
					} else {
						PhotoInFileSystem pifs = new PhotoInFileSystem(fl.get(idx));
						try {
							// The file lock is held only while this photo is processed. It is
							// released even if the plugin throws.
							pifs.lockPhotoFile();
							if (requestStatus.getProcessorInstance().processPhoto(user, dbw, requestStatus, photoids[idx], indexList[idx], pifs)) {
								PicApportStatus.getInstance().updateUpdateFotos();
							}
						} finally {
							pifs.unlockPhotoFile();
						}
						// Progress counts handled photos, including those the plugin did not
						// change.
						requestStatus.setNumProcessedItems(idx + 1);
					}
				}
				requestStatus.signalNormalTermination();
			}
		} catch (Throwable e) {
			// Any throwable from the database or a plugin ends the whole run.
			requestStatus.signalTerminatedByError(e);
		} finally {
			try {
				// Runs after a normal end, an abort or an error, so the plugin can finish its
				// work, such as exporting user tags.
				requestStatus.getProcessorInstance().terminate(user, requestStatus);
			} catch (Throwable th) {
				GenLog.dumpException(th);
			}
			// Counted down last, so a waiting poll sees the final status.
			signalTermination.countDown();
		}
	}

}

package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportFotoList;

import java.util.ResourceBundle;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * a status object for one request to a servlet with multiple invocations
 */
public class RequestStatus {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** resource bundle */
    protected final static transient ResourceBundle  res =
                                                                 ResourceBundle.getBundle( "de.elbevia.picapport.Res" );

    private String                                   processorID             = "undefined";
    private IPicApportPhotoProcessorPlugin processorInstance       = null;
    private boolean                                  hasResultContent        = false;
    private boolean                                  isReport                = false;
    private int                                      vid                     = 0;
    /**
     * Starts as true so that the first initForStart passes checkIfTerminated.
     */
    private boolean                                  isTerminated            = true;
    private int                                      progress                = 0;
    private int                                      numProcessedItems       = 0;
    private int                                      numInfos                = 0;
    private int                                      numProblems             = 0;
    private int                                      numSelectedItems        = 0;

    /**
     * Set by the signal methods: 0 for a normal end, 1 for an abort, -1 for an error.
     */
    private int                                      result;
    private String                                   resultMsg               = "";

    /**
     * Stays empty until the first initForStart. Each start then issues a new value that clients
     * must send back.
     */
    private String                                   token                   = "";
    private JSONObject                               jsonDataIn              = null;
    private PicApportFotoList                               fileList                = null;
    private int[]                                    indexList               = null;

    private boolean                                  abortRequested          = false;

    private JSONArray                                notifications           = new JSONArray();

    private JSONObject                               resultData              = null;

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    /**
     * @return status as JSON
     */
    public synchronized JSONObject toJson( ) {

        // Builds the status for one poll. This call changes state: once the run has ended it
        // releases the processor and file references, and it empties the pending notifications.
        JSONObject json = new JSONObject()
                .put( "isTerminated", isTerminated )
                .put( "progress", progress )
                .put( "progressMsg", getProgressMsg() )

                .put( "numInfos", numInfos )
                .put( "numProblems", numProblems )
                .put( "problemMsg", getProblemMsg() )

                .put( "result", result )
                .put( "resultMsg", resultMsg )
                .put( "token", token )
                .put( "isReport", isReport );

        // resultData is not cleared here. Later polls repeat it until a signal method or
        // setResultData replaces it.
        if ( hasResultData() ) {
            json.put( "resultData", resultData );
        }

        // handleResult sets this flag only when processorInstance has a plugin result, so the
        // dereference below has an instance to work on.
        if ( hasResultContent ) {
            // add the plugin result as <resultType> and <resultContent>
            ProcessorPluginResult ppResult = processorInstance.getProcessorPluginResult();
            json.put( "resultType", ppResult.getReturnType() );
            json.put( "resultContent", ppResult.getContent() );
        }

        // Resetting hasResultContent together with processorInstance means the plugin result goes
        // out in one response only. Later polls omit resultType and resultContent.
        if ( isTerminated ) {
            processorInstance = null;
            hasResultContent = false;
            fileList = null;
            indexList = null;
        }

        // Swapping in a fresh array means each notification is delivered in exactly one status
        // response.
        if ( notifications.length() > 0 ) {
            json.put( "notifications", notifications );
            notifications = new JSONArray();
        }

        return json;

    }

    private boolean hasResultData( ) {

        return ( null != resultData );

    }

    /**
     * getter for progress-message
     */
    private String getProgressMsg( ) {

        // For example, 3 processed of 10 selected gives "3 <Of> 10", with the middle word taken
        // from the bundle.
        return "" + numProcessedItems + " " + res.getString( "Of" ) + " " + numSelectedItems;

    }

    /**
     * getter for problem-message
     */
    private String getProblemMsg( ) {

        return StringUtil.getFormattedString( res, "Problems", "" + numInfos, "" + numProblems );

    }

    /**
     * check if the process is terminated
     * 
     * @throws IllegalStateException if process is still running
     */
    public synchronized void checkIfTerminated( ) {

        if ( ! isTerminated ) {
            throw new IllegalStateException( "Process: " + processorID + " is still running" );
        }

    }

    /**
     * check if given token is a valid token
     * 
     * @throws IllegalStateException if token is invalid
     */
    public synchronized void checkValidToken( String newToken ) {

        // A null newToken fails equals and is rejected like any mismatch.
        if ( ! token.equals( newToken ) ) {
            throw new IllegalStateException( "Process: " + processorID + " invalid token: " + newToken
                    + "(expected=" + token + ")" );
        }

    }

    /**
     * init all variables for start of processor and create a token
     * 
     * @param processor
     * @param jsonDataIn input-parameter in the JSON-format
     * @param fileList the files that will be processed
     * @param indexList list of the selected indices that must be contained within the fileList
     * @param vid the view that is source for the fileList
     */
    public synchronized String initForStart( String processor, JSONObject jsonDataIn,
                                             PicApportFotoList fileList, int[] indexList,
                                             int vid ) {

        // A new start is refused while the previous run is still active.
        checkIfTerminated();

        this.processorID = processor;
        this.vid = vid;
        processorInstance = null;
        hasResultContent = false;
        isReport = false;
        isTerminated = false;
        progress = 0;
        numProcessedItems = 0;
        numInfos = 0;
        numProblems = 0;
        // fileList and indexList must both be non-null.
        this.numSelectedItems = fileList.size();
        result = 0;
        resultMsg = "";
        this.jsonDataIn = jsonDataIn;
        this.fileList = fileList;
        this.indexList = indexList;
        abortRequested = false;
        token = "" + System.currentTimeMillis();
        notifications = new JSONArray();

        // indexList must hold exactly one entry per file in fileList.
        if ( indexList.length != numSelectedItems ) {
            throw new IllegalStateException( "Indexlist differs from numSelected Items." );
        }
        return token;

    }

    /**
     * signal termination with an exception or an error
     */
    public synchronized void signalTerminatedByError( Throwable ex ) {

        if ( GenLog.isTracelevel( 4 ) ) {
            GenLog.dumpException( ex );
        }
        else {
            GenLog.dumpExceptionError( "RequestStatus.setTerminatedByError", ex );
        }

        isTerminated = true;
        progress = 100;
        result = -1;
        // This may be null for a throwable created without a message.
        resultMsg = ex.getLocalizedMessage();
        jsonDataIn = null;
        indexList = null;
        fileList = null;

    }

    /**
     * normal termination
     */
    public synchronized void signalNormalTermination( ) {

        result = 0;
        progress = 100;
        isTerminated = true;
        // processorInstance must be set before this call. true requests the result of a normal
        // end.
        resultData = processorInstance.getOptionalJsonResult( true );

    }

    /**
     * signal that the processor was aborted
     */
    public synchronized void signalAborted( ) {

        result = 1;
        isTerminated = true;
        // Unlike a normal end, progress keeps its last value. false tells the plugin the run was
        // aborted.
        resultData = processorInstance.getOptionalJsonResult( false );

    }

    /**
     * @return jsonDataIn
     */
    public JSONObject getJsonDataIn( ) {

        return jsonDataIn;

    }

    /**
     * @return fileList
     */
    public PicApportFotoList getFileList( ) {

        return fileList;

    }

    /**
     * @return indexList
     */
    public int[] getIndexList( ) {

        return indexList;

    }

    /**
     * @return the processor name
     */
    public String getProcessor( ) {

        return processorID;

    }

    /**
     * @return instance of the processor
     */
    public IPicApportPhotoProcessorPlugin getProcessorInstance( ) {

        return processorInstance;

    }

    /**
     * set the processor instance
     */
    public void setProcessorInstance( IPicApportPhotoProcessorPlugin instance ) throws Exception {

        // initForStart resets processorInstance to null, so call this after it. init receives this
        // status object.
        this.processorInstance = instance;
        this.processorInstance.init( this );

    }

    /**
     * set the current progress
     */
    public synchronized void setNumProcessedItems( int value ) {

        this.numProcessedItems = value;
        // Integer percentage, rounded down: 7 of 9 gives 77. With no selected items the division
        // is skipped and progress stays 0.
        progress = this.numSelectedItems == 0 ? 0 : ( this.numProcessedItems * 100 ) / this.numSelectedItems;

    }

    /**
     * set request as report
     */
    public synchronized void setReport( boolean isReport ) {

        this.isReport = isReport;

    }

    /**
     * set abort requested by user
     */
    public synchronized void requestAbort( ) {

        this.abortRequested = true;

    }

    /**
     * check if abort was requested
     */
    public synchronized boolean isAbortRequested( ) {

        return abortRequested;

    }

    /**
     * increment the number of infos
     */
    public synchronized void incrementInfos( ) {

        numInfos++;

    }

    /**
     * increment the number of problems
     */
    public synchronized void incrementProblems( ) {

        numProblems++;

    }

    /**
     * @return vid the viewer-id that was the source for the selected images
     */
    public int getVid( ) {

        return vid;

    }

    /**
     * build the result message and check for a plugin result once the process is terminated
     */
    public synchronized void handleResult( ) {

        if ( isTerminated ) {
            // build a result message
            // an error keeps the message set by signalTerminatedByError
            if ( result >= 0 ) {
                StringBuilder msgBuilder = new StringBuilder( StringUtil.getFormattedString( res, "ProcessorTerminated", "" + numProcessedItems ) );
                if ( numInfos > 0 ) {
                    msgBuilder.append( ", " + StringUtil.getFormattedString( res, "ProcessorTermInfo", "" + numInfos ) );
                }
                if ( numProblems > 0 ) {
                    msgBuilder.append( ", " + StringUtil.getFormattedString( res, "ProcessorTermProblems", "" + numProblems ) );
                }
                // For example, 10 selected and 7 processed gives 3 not processed.
                int numNotProcessed = numSelectedItems - numProcessedItems;
                if ( numNotProcessed > 0 ) {
                    msgBuilder.append( ", " +  StringUtil.getFormattedString( res, "ProcessorTermNotProcessed", "" + numNotProcessed ) );
                }
                resultMsg = msgBuilder.toString();
            }

            // Marks the plugin result for the next toJson call, which sends it once.
            if ( ( processorInstance != null ) && ( processorInstance.getProcessorPluginResult() != null ) ) {
                // a result was computed;
                hasResultContent = true;
            }
        }

    }

    /**
     * add a notification JsonObject that is send to the front end with the next status message
     * 
     * @param notification Json-object to notify the front end
     */
    public synchronized void addNotification( JSONObject notification ) {

        // Queued until the next toJson call, which sends and then drops it.
        notifications.put( notification );

    }

    /**
     * @param resultData
     */
    public synchronized void setResultData( JSONObject resultData ) {

        // Neither initForStart nor toJson clears this. signalNormalTermination and signalAborted
        // overwrite it.
        this.resultData = resultData;

    }

}

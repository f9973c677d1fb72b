package de.elbevia.picapport.selectionprocessors;

/**
 * The result of a processor run that is sent once to the client (resultType and resultContent of
 * the status JSON).
 */
public class ProcessorPluginResult {

    /** Type of the content. */
    public enum ReturnType {
        HTML
    }

    private final ReturnType returnType;
    private final String content;

    /**
     * The title is given by the callers; the status JSON does not send it.
     */
    public ProcessorPluginResult(ReturnType returnType, String title, String content) {
        this.returnType = returnType;
        this.content = content;
    }

    public ReturnType getReturnType() {
        return returnType;
    }

    public String getContent() {
        return content;
    }

}

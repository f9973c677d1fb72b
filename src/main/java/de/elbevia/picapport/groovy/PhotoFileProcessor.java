package de.elbevia.picapport.groovy;

/** Basic architecture of a PicApport {@link PhotoFileProcessor}.<br>
    A {@link PhotoFileProcessor} runs on one or more files.
 */
public abstract class PhotoFileProcessor implements IPicApportGroovyAddon {

    /** If needed override one of the next three methods  */
    public void start( IAddonContext context, IAddonExecutionContext aec ) {}

    /**
     * The empty default leaves every file untouched unless an addon overrides it.
     */
    public void processPhotoFile( IAddonContext context, IAddonExecutionContext aec, IAddonFileToProcess file ) {}

    public void stop( IAddonContext context, IAddonExecutionContext aec ) {}
}

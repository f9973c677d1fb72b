package de.elbevia.picapport.groovy;

/**
 * Passed to start, processPhotoFile and stop of an IPhotoFileProcessor. put and get hold values by
 * name.
 */
public interface IPluginExecutionContext {

    int getNumFilesToProcess();

    void put(String key, Object value);

    Object get(String key);

    String getUserID();

    String getUserName();

    String getFunctionId();
    
    /**
     * Fetches the value for this key.
     *
     * @param parameterName the parameter name
     *
     * @return the value for this parameter.
     */
    Object getPar(String parameterName);

}

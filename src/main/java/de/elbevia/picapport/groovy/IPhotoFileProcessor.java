/*
 * Extends the Groovy plugin contract with three callbacks that take the plugin and execution
 * contexts; GroovyManager wraps each loaded script implementing it in a ProcessorDescriptor.
 */
package de.elbevia.picapport.groovy;

public interface IPhotoFileProcessor extends IPicApportGroovyPlugin{

    void start(IPluginContext pluginContext, IPluginExecutionContext executionContext);
    
    void processPhotoFile(IPluginContext pluginContext, IPluginExecutionContext executionContext, IPluginFileToProcess fileToProcess);

    void stop(IPluginContext pluginContext, IPluginExecutionContext executionContext);
    
}

package de.elbevia.picapport.selectionprocessors;

/**
 * Describes a registered batch processor: its id, the permission a session needs to run it and the
 * class that is instantiated for each run.
 */
public class PhotoProcessorPluginDescriptor {

    private final String id;
    private final String permissionRequired;
    private final String className;

    /**
     * name, description and builtIn are given by PhotoProcessorFactory; nothing reads them.
     */
    public PhotoProcessorPluginDescriptor(String id, String name, String description, String permissionRequired, String className, boolean builtIn) {
        this.id = id;
        this.permissionRequired = permissionRequired;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getPermissionRequired() {
        return permissionRequired;
    }

    /**
     * @return a new instance of the processor class (public no-arg constructor)
     */
    @SuppressWarnings("deprecation")
    public IPicApportPhotoProcessorPlugin createInstance() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return (IPicApportPhotoProcessorPlugin) Class.forName(className).newInstance();
    }

}

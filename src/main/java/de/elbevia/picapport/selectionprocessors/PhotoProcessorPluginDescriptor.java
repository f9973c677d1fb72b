package de.elbevia.picapport.selectionprocessors;

/**
 * Describes a registered batch processor: its id, the permission a session needs to run it and the
 * class that is instantiated for each run.
 */
public class PhotoProcessorPluginDescriptor {

    private final String id;
    private final String name;
    private final String description;
    private final String permissionRequired;
    private final String className;
    /** true for the processors built into the program (not loaded as a script). */
    private final boolean builtIn;

    public PhotoProcessorPluginDescriptor(String id, String name, String description, String permissionRequired, String className, boolean builtIn) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.permissionRequired = permissionRequired;
        this.className = className;
        this.builtIn = builtIn;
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

/*
 * Keeps a registry of photo processor descriptors keyed by id, filled with six built-in entries by
 * the static block. Callers obtain a plugin instance from it only after the session passes the
 * descriptor's permission check. Each descriptor names the required permission string and the
 * class to instantiate. addProcessorDescriptor can add entries later.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.UserSession;

import java.util.HashMap;
import java.util.Map;

public class PhotoProcessorFactory {

	/**
	 * Keyed by descriptor id; the id is also the processorId clients send to
	 * createProcessorInstance.
	 */
	private static Map<String, PhotoProcessorPluginDescriptor> descriptorMap = new HashMap<>();

	static {
		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcGeoTagger", "Gps Tagger", "Tag photos with gps Data",
				"pap:editmeta:geo:location", "de.elbevia.picapport.selectionprocessors.PaProcGeoTagger", true));
		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcLikeHandler", "Like handler", "Batch processor for likes",
				"pap:editmeta:mytags:like", "de.elbevia.picapport.selectionprocessors.PaProcLikeHandler", true));
		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcMetaDetails", "Metadata details", "report metadata",
				"pap:access:metadata", "de.elbevia.picapport.selectionprocessors.PaProcMetaDetails", true));
		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcUpdateMetadataHandler", "Update Metadata",
				"Update metadata for selected photos", "pap:editmeta:photo", "de.elbevia.picapport.selectionprocessors.PaProcUpdateMetadataHandler",
				true));

		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcUpdateUsertagsHandler", "Update Usertags",
				"Update usertags for selected photos", "pap:editmeta:mytags:tags", "de.elbevia.picapport.selectionprocessors.PaProcUpdateUsertagsHandler",
				true));

		addProcessorDescriptor(new PhotoProcessorPluginDescriptor("PaProcRemovePhotos", "Remove photos",
				"remove selected photos", "pap:access:removephotos", "de.elbevia.picapport.selectionprocessors.PaProcRemovePhotos",
				true));

	}

	public static void addProcessorDescriptor(PhotoProcessorPluginDescriptor descriptor) {
		// A descriptor with an id already present replaces the earlier one.
		descriptorMap.put(descriptor.getId(), descriptor);
	}

	public static IPicApportPhotoProcessorPlugin createProcessorInstance(UserSession userSession, String processorId)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, NotAuthorisedException {

		PhotoProcessorPluginDescriptor descriptor = descriptorMap.get(processorId);
		if (descriptor != null) {
			// The permission check runs before createInstance, so no plugin object is built for a
			// session that fails it.
			userSession.checkPermission(descriptor.getPermissionRequired());
			return descriptor.createInstance();
		}
		// An unknown id fails with an unchecked IllegalArgumentException rather than one of the
		// declared checked exceptions.
		throw new IllegalArgumentException("PhotoProcessor " + processorId + " not found");

	}

}

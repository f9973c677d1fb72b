package de.elbevia.picapport.fuzzysearch;

import net.essc.util.GenLog;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

/**
 * A phonetic encoder of commons-codec (any StringEncoder), chosen by class name in the settings.
 */
public class PicApportPhoneticEncoder {

	private final StringEncoder encoder;

	private PicApportPhoneticEncoder(StringEncoder encoder) {
		this.encoder = encoder;
	}

	/**
	 * Loads the encoder class by name; null (phonetic search off) if it cannot be loaded or is
	 * no StringEncoder.
	 */
	public static PicApportPhoneticEncoder createPhoneticEncoder(String className) {
		try {
			return new PicApportPhoneticEncoder((StringEncoder) Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e); else GenLog.dumpExceptionError("PicApportPhoneticEncoder.createPhoneticEncoder " + className, e);
			return null;
		}
	}

	/** The phonetic code of the word, or null if it has none. */
	public String encode(String word) {
		try {
			String code = encoder.encode(word);
			return (null == code || code.isEmpty()) ? null : code;
		} catch (EncoderException e) {
			if (GenLog.isTracelevel(4)) GenLog.dumpException(e);
			return null;
		}
	}

	/** Class name and library version of the encoder. */
	public String getVersionString() {
		Package pkg = encoder.getClass().getPackage();
		String version = (null == pkg) ? null : pkg.getImplementationVersion();
		return encoder.getClass().getName() + (null == version ? "" : " " + version);
	}
}

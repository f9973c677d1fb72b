package de.elbevia.picapport;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of distinct tags parsed from a string. Keywords and persons (may hold blanks,
 * e.g. "New York") are separated by "," or ";". User tags are single words: blanks separate
 * them too, and they compare ignoring case, as the search of user tags does.
 */
public class TagList {

	private final List<String> tags = new ArrayList<>();
	private final boolean splitAtBlanks;
	private final boolean ignoreCase;

	/**
	 * @param tagString the tags; null or blank gives an empty list
	 * @param splitAtBlanks true: blanks separate tags as well as "," and ";" (user tags)
	 * @param ignoreCase true: tags differing only in case are the same tag (user tags)
	 */
	public TagList(String tagString, boolean splitAtBlanks, boolean ignoreCase) {
		this.splitAtBlanks = splitAtBlanks;
		this.ignoreCase = ignoreCase;
		if (null != tagString) {
			for (String tag : tagString.split(splitAtBlanks ? "[;,\\s]+" : "[;,]")) {
				addTag(tag.trim());
			}
		}
	}

	private boolean addTag(String tag) {
		if (tag.isEmpty() || indexOf(tag, ignoreCase) >= 0) {
			return false;
		}
		return tags.add(tag);
	}

	private int indexOf(String tag, boolean anyCase) {
		for (int i = 0; i < tags.size(); i++) {
			if (anyCase ? tags.get(i).equalsIgnoreCase(tag) : tags.get(i).equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the tags of the other list that are not here yet.
	 *
	 * @return true if this list changed
	 */
	public boolean addTags(TagList other) {
		boolean changed = false;
		for (String tag : other.tags) {
			changed |= addTag(tag);
		}
		return changed;
	}

	/**
	 * Removes the tags of the other list.
	 *
	 * @param ignoreCase true: a tag is removed whatever its case
	 * @return true if this list changed
	 */
	public boolean removeTags(TagList other, boolean ignoreCase) {
		boolean changed = false;
		for (String tag : other.tags) {
			for (int i; (i = indexOf(tag, ignoreCase)) >= 0;) {
				tags.remove(i);
				changed = true;
			}
		}
		return changed;
	}

	public List<String> toStringList() {
		return new ArrayList<>(tags);
	}

	public Set<String> toStringSet() {
		return new LinkedHashSet<>(tags);
	}

	/** The tags joined with " " (user tags) or ", " (keywords, persons). */
	@Override
	public String toString() {
		return String.join(splitAtBlanks ? " " : ", ", tags);
	}
}

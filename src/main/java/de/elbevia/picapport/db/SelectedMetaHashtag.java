/*
 * Collects the tags of several photos under one JSON key, merging equal tags and counting how
 * often each occurs. Each addTags call counts one photo, and addTo writes one object per distinct
 * tag, in key order of the TreeMap.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedMetaHashtag {
	
	/**
	 * Static and shared by every instance; it is read only when a Hashtag is created, so changing
	 * it later does not recolour existing tags.
	 */
	public static String userTagUpload = null;

	private int photoCount = 0;
	private Map<String,Hashtag> hashtags = new TreeMap<>();
	private String id;
	private boolean hasTags = false;
	private boolean isCaseSensitive = false;

	public SelectedMetaHashtag(String id) {
		this(id, false);
	}
	
	public SelectedMetaHashtag(String id, boolean isCaseSensitive) {
		this.id = id;
		this.isCaseSensitive = isCaseSensitive;
	}

	public void addTags(List<String> tags) {
		photoCount++;
		if(null!=tags){
			for(String tag: tags) {
				addTag(tag);
			}
		}	
	}
	
	/**
	 * Gleiche Tags werden zusammengefasst und gezählt. Ohne isCaseSensitive
	 * wird beim Vergleich die Groß-/Kleinschreibung ignoriert.
	 */
	private void addTag(String tag) {
		if( null != tag) {
			// The map key may be the translated form, while the Hashtag keeps the first spelling
			// seen as its display text.
			String tagCompare = (isCaseSensitive) ? tag : PicApportUtil.translateKeyForNls(tag, true);
			Hashtag existingTag = hashtags.get( tagCompare );
			if(null != existingTag) {
				existingTag.increment();
			} else {
				hasTags = true;
				hashtags.put( tagCompare, new Hashtag( tag ) );
			}
		} 
	}
	
	public void addTo(JSONObject json){
		addTo(json, true);
	}
	
	
	public void addTo(JSONObject json, boolean addEmpty){
		if( hasTags) {
			JSONArray tarray = new JSONArray();
			for( Hashtag tag: hashtags.values()) {
				tag.addToArray(tarray, photoCount );
			}
			json.put(id, tarray);
		} else {
			if(addEmpty) {
				json.put(id, new JSONArray());
			}
		}
	}
	
	
	private class Hashtag {
		int count  = 1;
		String text;
		String color = null;
		
		private Hashtag(String tag) {
			this.text = tag;
			initColor();
		}
		
		private final void initColor(){
			if(text.contains("$")){
				color = "#e1f5fe";
			} else
			if(null != userTagUpload && userTagUpload.equals(text)) {
				color = "#e1f5fe";
			}
					
		}
		
		private void increment() {
			count++;
		}
		
		public void addToArray(JSONArray tarray, int photoCount) {
			JSONObject obj = new JSONObject().put("t", text );
			// c is left out when the tag count equals the photo count, e.g. a tag seen in all 3 of
			// 3 photos; with 2 of 3 it writes c: 2.
			if( count!= photoCount) {
				obj.put("c", count);
			}
			if( null != color) {
				obj.put("co", color);
			}
			tarray.put( obj);
		}
		
	}
	
	
}

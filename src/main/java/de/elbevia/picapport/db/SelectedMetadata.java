/*
 * Aggregates the metadata of several selected photos into one JSON object. Each add call counts a
 * photo and feeds its title, description, rating, date, time, keywords and persons into field and
 * tag collectors, plus user tags from a separate object. toJson builds the object on its first
 * call and caches it, so photos added afterwards are not reflected. getDummyMetaForTest produces
 * synthetic data in the same shape.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportFotoList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedMetadata {
	
	public static final DateFormat META_EDIT_DATE_FORMAT  		= SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final DateFormat META_EDIT_TIME_FORMAT  		= SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
	public static final DateFormat META_EDIT_TIME_FORMAT_SHORT  = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
	
	private int photoCount = 0;
	private JSONObject jsonResult = null;
	
	private SelectedMetaField mfTitle = new SelectedMetaField("title");
	private SelectedMetaField mfDesc  = new SelectedMetaField("desc");
	private SelectedMetaField mfRating  = new SelectedMetaField("rating");
	private SelectedMetaField mfDate  = new SelectedMetaField("date");
	private SelectedMetaField mfTime  = new SelectedMetaField("time");

	/**
	 * User tags compare case-insensitively, keywords and persons case-sensitively, chosen by the
	 * second constructor argument.
	 */
	private SelectedMetaHashtag mtUsertags  = new SelectedMetaHashtag("usertags");
	private SelectedMetaHashtag mtKeywords  = new SelectedMetaHashtag("keywords", true);
	private SelectedMetaHashtag mtPersons   = new SelectedMetaHashtag("persons", true);
	
	static {
		// Datum nicht beliebig reparieren!
		META_EDIT_DATE_FORMAT.setLenient(false);
		META_EDIT_TIME_FORMAT.setLenient(false);
		META_EDIT_TIME_FORMAT_SHORT.setLenient(false);
	}
	
	public SelectedMetadata() {
	}
	
	/**
	 * addTo with one argument also writes empty tag arrays, so the usertags, keywords and persons
	 * keys are always present.
	 */
	private void createJSON() {
		if(null==jsonResult){
			jsonResult = new JSONObject();
			mfTitle.addTo(jsonResult);
			mfDesc.addTo(jsonResult);
			mfRating.addTo(jsonResult);
			mfDate.addTo(jsonResult);
			mfTime.addTo(jsonResult);
			mtUsertags.addTo(jsonResult);
			mtKeywords.addTo(jsonResult);
			mtPersons.addTo(jsonResult);
		}
	}
	
	public JSONObject toJson() {
		createJSON();
		return jsonResult;
	}

	public void add(Photo photo, Usertags ut) {
		// Counted even when photo and ut are both null, so getPhotoCount reflects calls rather
		// than photos with data.
		photoCount++;
		if(null != photo ) {
			mfTitle.addValue( photo.getTitle() );
			mfDesc.addValue(  photo.getDescription() );
			mfRating.addValue("" +  photo.getNormalizedRating() );
			// the shared formats are not thread-safe: each call formats with its own copy
			mfDate.addValue( ((DateFormat) META_EDIT_DATE_FORMAT.clone()).format(photo.getCreationDate()));
			mfTime.addValue( ((DateFormat) META_EDIT_TIME_FORMAT.clone()).format(photo.getCreationDate()));
			mtKeywords.addTags( photo.getKeywordsAsList() );
			mtPersons.addTags( photo.getPersonsAsList() );
		}
		// A null ut skips addTags, so the user tag collector's own photo count can fall below the
		// others and change which c values it writes.
		if(null != ut ) {
			mtUsertags.addTags( ut.getTagsAsList());
		}
	}

	public int getPhotoCount() {
		return photoCount;
	}
	
	public static JSONObject getDummyMetaForTest( PicApportFotoList pafl ) {
		JSONObject result = new JSONObject();
		int fc = pafl.size();
		// A list size of 7 throws a RuntimeException instead of returning data.
		if( fc==7) {
			// Es folgt eine Test-Exception
			throw new RuntimeException("generated test Exception Count = " + fc);
		}
		
		JSONArray uArr = new JSONArray();
		JSONArray kArr = new JSONArray();
		JSONArray pArr = new JSONArray();
		for(int i=0; i<fc; i++){
			JSONObject obj = new JSONObject().put("t","ut < = &amp; - " + i );
			// Every third entry gets c equal to the list size and every fifth a colour; e.g. with
			// 4 entries, i=0 and i=3 get c: 4, and only i=0 gets co.
			if(i%3==0){
				obj.put("c",fc);
			}
			if(i%5==0){
				obj.put("co","#ffe5e5");
			}
			uArr.put(obj);

			obj = new JSONObject().put("t","subject: " + i );
			if(i%3==0){
				obj.put("c",fc);
			}
			if(i%5==0){
				obj.put("co","#e5ffe5");
			}

			kArr.put(obj);
			obj = new JSONObject().put("t","person " + i );
			if(i%3==0){
				obj.put("c",fc);
			}
			if(i%5==0){
				obj.put("co","#e5e5ff");
			}
			pArr.put(obj);
		}
		result.put("usertags", uArr);
		result.put("keywords", kArr);
		result.put("persons", pArr);

		// Scalar fields are written only when the size is not a multiple of 5, so sizes 0, 5 and
		// 10 yield only tag arrays; the rating cycles 0 to 5 as fc%6.
		if(fc%5!=0){
			result.put("title","Das w\u00e4re der <titel> haha &nbs;");
			result.put("desc","Das w\u00e4re die <Beschreibung> \n haha &nbs;\nZeile3");
			result.put("rating",fc%6);
			result.put("date","04.04.1944");
			result.put("time","22:00:22");
		}
		return result;
	}

}

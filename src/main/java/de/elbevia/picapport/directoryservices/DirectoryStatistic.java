/*
 * Summarises one directory's photos: the range of their creation dates and a directory title.
 * Photos arrive through update, from a Photo or a stored ODocument, and updateToDocument writes
 * range and title into a directory document. The title stays the shared photo title until one
 * differs, then is frozen as the directory name with the first title in parentheses.
 */
package de.elbevia.picapport.directoryservices;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.Photo;

import java.io.File;
import java.util.Date;

import net.essc.util.GenDate;
import net.essc.util.GenLog;

public class DirectoryStatistic {
	
	private String 	directoryName = null;
	private Date	oldestPhotoDate = null;
	private Date	newestPhotoDate = null;
	private boolean isTitleUnique  = true;
	private String	directoryTitle = null;

	@SuppressWarnings("unused")
	private DirectoryStatistic() {
	}
	
	public DirectoryStatistic(String dirName) {
		try {
			// With no separator lastIndexOf gives -1 and the whole name is kept; a null name
			// throws into the catch and becomes root.
			this.directoryName = dirName.substring(dirName.lastIndexOf(File.separator)+1);
		} catch (Exception e) {
			GenLog.dumpException(e);
			this.directoryName = "root";
		}
	}

	public void update( Photo photo) {
		updateDates(photo.getCreationDate());
		// A title that the file name starts with is skipped, so title IMG_01 on IMG_01.jpg is
		// never used.
		if ( (null==directoryTitle || isTitleUnique) && null != photo.getTitle() ) {
			if( !photo.getFileName().startsWith(photo.getTitle())) {
				updateTitle(photo.getTitle());
			}
		}
	}

	public void update( ODocument doc) {
		updateDates( doc.field(Field.PHOTO_CREATION_DATE.getName()) );
		updateTitle( doc.field(Field.PHOTO_TITLE.getName()) );
	}
	
	private void updateTitle( String title) {
		if ( null == directoryTitle) {
			directoryTitle = title;
		} else
		if ( isTitleUnique && null != title) {
			// E.g. directory Trip with titles Beach then Hills becomes Trip (Beach); isTitleUnique
			// stays false so later titles are ignored.
			isTitleUnique = directoryTitle.equals(title);
			if ( !isTitleUnique) {
				directoryTitle = directoryName + " (" + directoryTitle + ")";
			}
		}
		
	}
	
	private void updateDates( Date date) {
		// The first date sets both bounds; later dates widen the range only when strictly earlier
		// or later.
		if ( null == oldestPhotoDate || date.before(oldestPhotoDate) ) {
			oldestPhotoDate = date;
		}
		if ( null == newestPhotoDate || date.after(newestPhotoDate) ) {
			newestPhotoDate = date;
		}
	}
	
	
	public Date getOldestPhotoDate() {
		return oldestPhotoDate;
	}

	public Date getNewestPhotoDate() {
		return newestPhotoDate;
	}


	public String getDirectoryTitle() {
		return (null==directoryTitle) ? directoryName : directoryTitle;
	}
	
	
	public void updateToDocument( ODocument doc ) {
		doc.field(Field.DIRECTORY_OLDEST_PHOTO.getName(), oldestPhotoDate );
		doc.field(Field.DIRECTORY_NEWEST_PHOTO.getName(), newestPhotoDate );
		doc.field(Field.DIRECTORY_TITLE.getName(), getDirectoryTitle());
		if( GenLog.isTracelevel(4) ) {
			GenLog.dumpDebugMessage("DirectoryStatistic.updateToDocument " + getDirectoryTitle() + ": " +  new GenDate(oldestPhotoDate) + " <--> " + new GenDate(newestPhotoDate) );
		}
	}

}

package de.elbevia.picapport;

/**
 * The directory services of PicApport: the foto robot that keeps the photo folders and the
 * database in step.
 */
public interface IPicApportDirectoryServices {
}

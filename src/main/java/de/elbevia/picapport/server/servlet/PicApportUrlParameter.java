package de.elbevia.picapport.server.servlet;

/**
 * One URL parameter of a view session; only the element type of
 * IPicApportViewSession.getUrlParameter(), which nothing reads.
 */
public class PicApportUrlParameter {
}

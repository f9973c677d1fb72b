package de.elbevia.picapport.server.servlet;

// Route only: no line of the code defines this servlet's behaviour, so it serves like its superclass.
public class PicApportViewerServlet extends PicApportResourceServlet {}

package de.elbevia.picapport.fuzzysearch;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.essc.util.GenLog;

/**
 * <p>
 * This class manages fuzzy search. In an picApport instance. There are 2
 * different independient mechanisms in place:
 * <ul>
 * <li>A Thesaurus</li>
 * <li>Phonetic string generation</li>
 * </ul>
 * 
 * A photo can be found, if any thesaurus entry is matching or
 * phonetic sound of at least one user assigned key is matching.
 * </p>
 * <p>
 * The configured phonetic encoder class name defines a phonetic string
 * builder, which creates the phonetic strings used for fuzzy search.
 * </p>
 * <p>
 * A Thesaurus is a list of search terms. Terms can be assigned
 * as synonyms, because having same or similar meaning. If user searches
 * for one term, all synonyms are used to find photos.
 * </p>
 * <p>
 * For each thesaurus file (suffix *.pathes) in the thesaurus directory
 * one thesaurus is loaded into the thesaurus memory map.
 * <ul>
 * <li>Each line contains all synonyms for one word, separated by white spaces.</li>
 * <li>Empty lines and lines, starting with "#" are ignored.</li>
 * <li>Same synonyms can occure in different lines.</li>
 * <li>Lines and words are not case sensitive.</li>
 * <li>Words can be strings, numbers or other names.</li>
 * </ul>
 * </p>
 * <p>
 * Synonym lookup is done during search operation. All synonyms are searched
 * together with the original search terms.
 * </p>
 * <br></br>
 * 
 * @see:<li>{@link PicApportPhoneticEncoder}</li>
 */
public final class FuzzySearchManager {
  
  
  /**
   * These values are compared against both the search mode and the fuzzy version in
   * lookupForFuzzySearch. That method also handles a mode of 3, which has no named constant.
   */
  public static final int MODE_THESAURUS_ONLY = 0;
  public static final int MODE_NOT_FUZZY = 1;
  public static final int MODE_FUZZY = 2;

  /*prefix for thesaurus key*/
  private static final String THESAURUS_PREFIX = "T$";


  // =========================================================

  /** The thesaurus default directory */
  public static String DIRECTORY_THESAURUS = "thesaurus"; //$NON-NLS-1$

  /**
   * Singleton instance of this class.
   */
  private static FuzzySearchManager instance = null;

  /** The thesaurus directory */
  private File thesaurusDirectory = null;

  /**
   * Thesaurus memory map
   */
  private final Object THESAURUSMAP_SEM = new Object();
  /**
   * Null means no thesaurus is loaded: either no .pathes file was found or loading failed. It is
   * replaced only while THESAURUSMAP_SEM is held. It is volatile because hasThesaurus reads it
   * without the lock.
   */
  private volatile Map<String,String> thesaurusMap = null;

  /** The phonetic encoder used for fuzzy search*/
  private PicApportPhoneticEncoder phoneticEncoder = null;

  // =========================================================

  // --------------------------------------------------------
  /**
   * Returns the global instance of this class.
   */
  public static FuzzySearchManager getInstance() {
    // This is null until setGlobalInstance has been called.
    return instance;
  }

  /**
   * Sets the global instance of this class to make it reachable for other classes.
   * 
   * @param fsm a FuzzySearchManager instance
   */
  public static void setGlobalInstance(FuzzySearchManager fsm) {
    instance = fsm;
  }

  // --------------------------------------------------------

  /**
   * Inits this manager
   * <li>Setup phonetic encoder, if exists</li>
   * <li>Scan for thesaurus files (suffix ".pathes") and load files into the
   * thesaurus map</li>
   */
  public void init(File thesDirectory) {
    // Every thesaurus path is built from this directory, so it is set before anything is loaded.
    this.thesaurusDirectory = thesDirectory;

    PicApportProperties props = PicApportProperties.getInstance();
    String encoderClassName = props.getPhoneticEncoderClassname();
    // Without a configured class name, no encoder is created and phonetic search stays off.
    if (null != encoderClassName) {
      phoneticEncoder = PicApportPhoneticEncoder.createPhoneticEncoder(encoderClassName);
    }

    GenLog.dumpFormattedMessage("FuzzySearchManager.init.phoneticEncoder: " +
      (null == phoneticEncoder
        ? "not activated"
        : phoneticEncoder.getVersionString()));

    // Runs under the map lock. It leaves the map null when the directory holds no .pathes file.
    loadThesaurusFiles();
  }

  // --------------------------------------------------------

  /**
   * Creates a string which represents the fuzzy logic version.
   * - Version of installed phonetic encoder
   * - File name and last modification timestamp
   * of thesaurus entities (*.pathes).
   *
   * For each installed thesaurus file (or if no
   * installed file exists) a version segment is added
   * to the result string.
   */
  public final String calculateFuzzyVersionString() {

    // The result is the encoder version plus one segment per file, e.g.
    // "noPhonetic;a.pathes;12345;b.pathes;67890". A change in any segment makes
    // checkForFuzzyUpdate reload. DirectoryStream guarantees no ordering, so segments follow the
    // file system's listing order.
    String fuzzyVersion = (null == phoneticEncoder)
      ? "noPhonetic" //$NON-NLS-1$
      : phoneticEncoder.getVersionString();

    // read thesaurus-files
    boolean atleastOnce = false;
    try (DirectoryStream<Path> thesaurusFiles = Files.newDirectoryStream(Paths.get(this.thesaurusDirectory.getAbsolutePath()), "*.{pathes}")) //$NON-NLS-1$
    {
      for (Path pathfile : thesaurusFiles) {

        fuzzyVersion += ";" + pathfile.getFileName() + ";" + pathfile.toFile().lastModified(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        atleastOnce = true;
      }
      if (false == atleastOnce) {
        fuzzyVersion += ";noThesaurus"; //$NON-NLS-1$
      }
    } catch (Exception e) {
      // A fixed marker replaces the file segments, so a failed scan never yields the same string
      // as a successful one.
      fuzzyVersion += ";ErrorCalulateFuzzyVersionThesaurus"; //$NON-NLS-1$
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("FuzzySearchManager.calulateFuzzyVersion:"); //$NON-NLS-1$
      }
    }
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("FuzzySearchManager FuzzyVersion:" + fuzzyVersion); //$NON-NLS-1$
    }

    return fuzzyVersion;
  }

  // --------------------------------------------------------
  /**
   * Returns true, if either a thesaurus or a phonetic encoder is active.
   *
   * @return true, if either a thesaurus or a phonetic encoder is active.
   */
  public final boolean isActive() {
    return hasThesaurus() || hasPhoneticSearch();
  }

  // --------------------------------------------------------
  /**
   * Returns the thesaurus directory
   * @return the thesaurus directory
   */
  private File getThesaurusDirectory() {
    return this.thesaurusDirectory;
  }

  // --------------------------------------------------------
  /**
   * Returns the thesaurus file object for this name.
   * 
   * @return the thesaurus file object for this name.
   */
  public File getThesaurusFile(String name) {
    // The name is appended to the directory path unchanged.
    return new File(this.thesaurusDirectory.getAbsolutePath() + File.separatorChar + name);
  }

  // --------------------------------------------------------
  /**
   * Returns the list of names of all existing thesaurus files.
   * If the list is empty, then a string "default.pathes" is
   * added. In any case a list with at least one entry (a file name) is
   * returned.
   *
   * @param forEdit currently not evaluated
   *
   * @return a list of existing thesaurus file names.
   */
  public List<String> getThesaurusFiles(boolean forEdit) {

    // create result list
    List<String> list = new ArrayList<>();

    // read thesaurus-files
    try (DirectoryStream<Path> thesaurusFiles = Files.newDirectoryStream(Paths.get(this.thesaurusDirectory.getAbsolutePath()), "*.{pathes}")) //$NON-NLS-1$
    {
      for (Path pathfile : thesaurusFiles) {

        list.add(pathfile.toFile().getName());
      }
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("FuzzySearchManager.getThesaurusFiles", e); //$NON-NLS-1$
      }
    }

    // if list empty
    if (list.isEmpty()) {

      // then add at least a standard default file name
      list.add("default.pathes"); //$NON-NLS-1$
    }

    // The list is never empty. If no file exists or listing fails, it holds only "default.pathes",
    // which need not exist on disk.
    return list;
  }


  // --------------------------------------------------------
  /**
   * Search for thesaurus files and load each file to the memory.
   *
   */
  private void loadThesaurusFiles()
  {
    // Lookups synchronize on the same lock, so they wait for the whole reload instead of reading a
    // partly filled map.
    synchronized (THESAURUSMAP_SEM)
    {
      Runtime r = Runtime.getRuntime();
      // Collecting garbage before and after loading makes the free-memory difference a rough
      // estimate of the map's size.
      r.gc();
      long memAvailableBeforeLoading = r.freeMemory();

      // reset the map, if already used.
      if (null != thesaurusMap) {

        // The old entries are dropped before reloading, so words removed from a file do not
        // survive a reload.
        thesaurusMap.clear();
        thesaurusMap = null;
      }

      // read thesaurus-files
      try (DirectoryStream<Path> thesaurusFiles = Files.newDirectoryStream(Paths.get(this.thesaurusDirectory.getAbsolutePath()), "*.{pathes}")) //$NON-NLS-1$
      {
        for (Path pathfile : thesaurusFiles) {

          // The map is created only once a file is found, so an empty directory keeps hasThesaurus
          // false.
          if (null == thesaurusMap)
          {
            thesaurusMap = new HashMap<>(1000);
          }

          GenLog.dumpInfoMessage("FuzzySearchManager loading Thesaurus " + pathfile); //$NON-NLS-1$
          loadThesaurus(pathfile.toFile());
        }
      } catch (Exception e) {
        // Any failure, including one in a single file, discards every thesaurus loaded so far. A
        // file that fails is logged; a missing directory (no file found yet) is not.
        if (null != this.thesaurusMap) {
          GenLog.dumpExceptionError("FuzzySearchManager.scanForThesaurusFiles", e); //$NON-NLS-1$
        }
        this.thesaurusMap = null;
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpDebugMessage("FuzzySearchManager.scanForThesaurusFiles:"); //$NON-NLS-1$
        }
      }

      if (hasThesaurus())
      {
        r.gc();
        // Example: 5000000 bytes free before and 4200000 after gives "~800000". Anything up to
        // 10000, including a negative result, is reported as "less than 10000".
        long mem = memAvailableBeforeLoading - r.freeMemory();
        String memEstimation = (mem > 10000)
          ? "~" + mem //$NON-NLS-1$
          : "less than 10000"; //$NON-NLS-1$
        GenLog.dumpFormattedMessage("FuzzySearchManager Thesaurus with " + thesaurusMap.size() + " map-entries loaded. Memory used: " + memEstimation + " bytes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      else {
        GenLog.dumpFormattedMessage("FuzzySearchManager No Thesaurus-Files (*.pathes) found in " + this.thesaurusDirectory.getAbsolutePath()); //$NON-NLS-1$
      }
    }
  }

  // --------------------------------------------------------
  /**
   * Load one thesaurus file into the thesaurus map
   *
   * @param pathfile thesaurus file
   */

private void loadThesaurus(File pathfile) throws UnsupportedEncodingException, FileNotFoundException, IOException {

    // This counts every line read, including comments and blank lines.
    int numberOfLines = 0;
    long startOfLoading = System.currentTimeMillis();

    // open reader
    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(pathfile), "UTF-8"))) { //$NON-NLS-1$

      // read line by line
      for (String line = r.readLine(); line != null; line = r.readLine(), numberOfLines++) {

        // add line to map. Add for each word one entry
        // which returns all other words of this line
        parseThesaurusLine(line.trim());
      }
    }

    long loadTime = System.currentTimeMillis() - startOfLoading;

    // do some trace
    StringBuilder semString = new StringBuilder("FuzzySearchManager Thesaurus ");
    semString.append(pathfile.getAbsolutePath());
    semString.append(" loaded with ");
    semString.append(numberOfLines);
    semString.append(" lines in ");
    semString.append(loadTime);
    semString.append(" millis.");
    GenLog.dumpFormattedMessage(semString.toString());
  }


  // --------------------------------------------------------
  /**
   * Add this line to the thesaurus map.
   * - All words of the line are using the first word as
   *   "magic" search token. (With a prefix "T$")
   *
   * - Skip, if the line starts with "#" or has less than 2
   *   search tokens.
   *
   * @param line thesaurus line to add
   */
  private void parseThesaurusLine(final String line) {
    // Example: "car auto vehicle" maps each translated word, including "car" itself, to "T$car$".
    // A blank line splits into one empty word and is skipped. When a word appears in several
    // lines, the line loaded last wins, because put replaces the value.
    String semPath = null;

    // skip comment lines
    if (line.startsWith("#")) { //$NON-NLS-1$
      return;
    }

    // split words of this line and ...
    String[] words = line.split("\\s+"); //$NON-NLS-1$

    // if this line has at least 2 words ...
    if (words.length > 1) {

      // ...calculate a "magic" key for this. The first word is the "magic" key
      semPath = getThesaurusValue(words[0]);

      // add an entry for each word
      for (String word : words) {

        // ignore Case, because the values are case insensitive
        thesaurusMap.put(PicApportUtil.translateKeyForNls(word, true), semPath);
      }
    }
  }

  // --------------------------------------------------------
  /**
   * Calculates the thesaurus user value for the filterString.
   * 
   * The filterString is converted to lower case and prefixed with
   * "T$" and postfixed with "$".
   *
   * @param filterString the string for the thesaurus user value
   *
   * @return the thesaurus user value for the filterString.
   */
  private final String getThesaurusValue(String filterString)
  {
    // toLowerCase uses the default locale. Example: "Car" gives "T$car$".
    return THESAURUS_PREFIX + filterString.toLowerCase() + "$"; //$NON-NLS-1$
  }

  // --------------------------------------------------------
  /**
   * Returns true, if a thesaurus is loaded.
   *
   * @return true, if a thesaurus is loaded.
   */
  public final boolean hasThesaurus()
  {
      // Reads the volatile field without taking the lock.
      return null!= this.thesaurusMap;
  }

  // --------------------------------------------------------
  /**
   * Returns true, if user did configure
   * for phonetic search.
   *
   * @return true, if user did configure
   * for phonetic search.
   */
  public final boolean hasPhoneticSearch()
  {
      return null!=this.phoneticEncoder;
  }

  // --------------------------------------------------------
  /**
   * Checks, if a value for the "keyToCheck" key exists
   * in thesaurus file(s).
   *
   * If a value exists then the corresponding index or search token
   * is added to the stringBuilder and added to the collected
   * set of tokens.
   *
   * @param semString the collected tokens in a string builder
   * @param keyToCheck the search key to check
   * @param alreadyAddedTokens the already collected tokens
   */
  public final void checkForThesaurusEntry(StringBuilder semString, String keyToCheck, HashSet<String> alreadyAddedTokens){
    // Tries the exact key first, then the translated key. Only the map read is locked. The shared
    // set keeps a value from being appended twice across calls.
    String value = null;

    // only with active thesaurus
    synchronized(THESAURUSMAP_SEM){

        if(hasThesaurus()){

          // search for value. Key is case sensitive
          value = thesaurusMap.get(keyToCheck);
          if(null == value){

            // search for value. Ignore Case.
            value = thesaurusMap.get(PicApportUtil.translateKeyForNls(keyToCheck, true));
          }
        }
    }

    if((null != value) && (! alreadyAddedTokens.contains(value))){
      semString.append(" ").append(value); //$NON-NLS-1$
      alreadyAddedTokens.add(value);
    }
  }

  // --------------------------------------------------------
  /**
   * Creates a phonetic string for the searchToken.
   *
   * If a phonetic value exists then it is added to the stringBuilder.
   *
   * @param semString the collected tokens in a string builder
   * @param searchToken the search token to translate
   */
  public final void createPhoneticEntry(StringBuilder semString, String searchToken){
    // Requires a configured encoder; with none, this throws NullPointerException, so callers check
    // hasPhoneticSearch first.
    String value = this.phoneticEncoder.encode(searchToken);

    if(null != value){
        semString.append(" ").append(value); //$NON-NLS-1$
    }
  }

  // --------------------------------------------------------
  /**
   * Creates a phonetic string for the searchToken.
   * But only if not already in the set of collected tokens.
   *
   * If a phonetic value exists and is not already added
   * as index/search token,
   * then the phonetic entry is added to the stringBuilder
   * and to the collected set of tokens.
   *
   *
   * @param semString the collected tokens in a string builder
   * @param searchToken the search token to translate
   * @param alreadyAddedTokens the already collected tokens
   */
  public final void createPhoneticEntry(StringBuilder semString, String searchToken, HashSet<String> alreadyAddedTokens){
    String value = this.phoneticEncoder.encode(searchToken);

    // The value is appended only once per collected set, even when several tokens encode alike.
    if((null != value) && (! alreadyAddedTokens.contains(value))){
        semString.append(" ").append(value); //$NON-NLS-1$
        alreadyAddedTokens.add(value);
    }
  }

  // --------------------------------------------------------
  /**
   * Return a search value for the search Token in the given
   * search mode.
   * Search tokens can be phonetically translated or can be<br/>
   * thesaurus search tokens.<br/>
   * If fuzzy search is not active then null is returned.
   *
   * @param searchToken search token to modify
   * @param mode search mode
   * @param fuzzyVersion fuzzy logic encoded into the search index
   *
   * @return a search value for the search Token in the given
   * search mode.
   */
  public final String lookupForFuzzySearch(String searchToken, int mode, int fuzzyVersion)
  {
      String searchValue = null;
      
      // When neither a thesaurus nor an encoder is present, null is returned.
      if(isActive()){
          
          // Results by mode. Mode 2 uses phonetics only. Mode 3 uses the thesaurus only. Mode 1
          // uses the thesaurus and then phonetics when fuzzyVersion is 1, and otherwise returns
          // null. Mode 0 uses the thesaurus unless fuzzyVersion is 1 (then null), falling back to
          // phonetics only when fuzzyVersion is 2.
          boolean useThesaurus = (MODE_NOT_FUZZY != fuzzyVersion);
          switch(mode){
              case MODE_NOT_FUZZY: useThesaurus = (false == useThesaurus); break;
              case MODE_FUZZY: useThesaurus = false; break;
              case 3: useThesaurus = true; break;
          }
          
          // Only the exact token is looked up here. Unlike checkForThesaurusEntry, no translated
          // key is tried.
          synchronized (THESAURUSMAP_SEM) {
              
              // when using the thesaurus and if a thesaurus exists
              if(useThesaurus && hasThesaurus()){
                  
                  // search for value. Key is case sensitive
                  searchValue = thesaurusMap.get(searchToken);
              }
          }
                  
          // no thesaurus value, try the phonetic encoder
          if((null == searchValue)
                && ((useThesaurus && (MODE_FUZZY==fuzzyVersion) && (3!=mode))
                    || (useThesaurus && (MODE_NOT_FUZZY==fuzzyVersion) && (MODE_NOT_FUZZY==mode))
                        || (MODE_FUZZY == mode))){
              
              // calculate search value
              searchValue = getPhoneticString(searchToken);
          }
      }
      
      return searchValue;
  }

  // --------------------------------------------------------
  /**
   * Return a phonetic value for this input value.
   *
   * @param inputValue value for search token
   *
   * @return the phonetic value of the input.
   */
  private String getPhoneticString(String inputValue){
      String returnedValue = null;

      // if existing
      if(hasPhoneticSearch()){

        returnedValue = phoneticEncoder.encode(inputValue);
      }

      return returnedValue;
  }

  // --------------------------------------------------------
  /**
   * <p>
   * Checks, if the fuzzy logic version (phonetic and thesaurus)
   * was changed since the last calculated version.
   * If it has changed, the thesaurus files are reloaded.
   * </p>
   *
   * @param lastCalculatedVersion lastCalculatedVersion
   *
   * @return The fuzzy logic search string.
   */
  public String checkForFuzzyUpdate(String lastCalculatedVersion) {

    // The caller passes back the string returned last time. A null or different previous value
    // triggers a reload, but the phonetic encoder is not re-created.
    String actualFuzzyVersion = calculateFuzzyVersionString();

    // if the version has changed ...
    if (false == actualFuzzyVersion.equals(lastCalculatedVersion)) {

      GenLog.dumpFormattedMessage(
        "FuzzySearchManager.checkForFuzzyUpdate: Update detected."); //$NON-NLS-1$

      // update the thesaurus map. Phonic encoder is a member field and keeps untouched
      loadThesaurusFiles();
    } else {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage(
          "FuzzySearchManager.checkForFuzzyUpdate: Nothing to do."); //$NON-NLS-1$
      }
    }

    return actualFuzzyVersion;
  }

  // --------------------------------------------------------
} // end class FuzzySearchManager

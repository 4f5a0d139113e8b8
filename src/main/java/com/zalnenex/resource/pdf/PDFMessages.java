package com.zalnenex.resource.pdf;

import com.zalnenex.printprocessor.NestedException;
import com.zalnenex.printprocessor.PrintProcessorException;
import com.zalnenex.util.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXParseException;

/**
 * I18N Resource Bundle for PDF
 * <p/>
 *
 * To accommodate both local and remote messages, this class defines
 * messages to be printed either to the console and log file (remote)
 * or sent through the server message system (local).
 */
public class PDFMessages {
  
  // Resource Bundle name
  public static final String BUNDLE = "com.zalnenex.resource.pdf.PDFMessages";
  
  // default instance for static methods
  public static PDFMessages thisBundle;
  
  // resource bundle instance used by this instance
  private ResourceBundle bundle;
  
  // placeholder value for null strings
  public static final String STRING_FOR_NULL = "null";

  // Used to format error message
  private static final MessageFormat formatter = new MessageFormat("");

  // For logging purpose
  private static DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

  // cache of resource bundles
  private static Hashtable bundles = new Hashtable();

  // explicitly set whether running as local or remote
  private static boolean isRemote = false;
  
  // log file
  private static File file = null;
  private static Object fileLock = new Object();
  /**
   * Platform line separator, so file lines end the same way as System.out.println output.
   */
  private static final String LINEFEED = System.getProperty("line.separator");
  private static boolean isFirstMessage = true;
  /**
   * Captured once when the class loads; a later change to the JVM default locale is not seen.
   */
  private static Locale DEFAULT_LOCALE = Locale.getDefault();
  /**
   * All log file text is written in this encoding, whatever the platform default is.
   */
  private static String logFileEncoding = "UTF-8";
  
  // Identifier for language resource file
  // >= 2000 : no prefix
  // 1000 - 1999 : info
  // 0 - 999 : warning
  // negative : error
  public static final int CONV_TIME                              =  1000;
  public static final int SHTDOWN                                =  1002;
  public static final int REQUEST_WAIT                           =  1003;
  public static final int PROCESS_TIME                           =  1005;
  public static final int INFO_RESPONSE_TO_STRING                =  1006;
  public static final int CONV_TIME_COMPRESSED                   =  1007;
  public static final int PROCESS_TIME_COMPRESSED                =  1008;
  public static final int SERVER_SOCKET_CLOSED                   =  1009;
  public static final int NO_MESSAGE                             =  1010;
  public static final int COPYRIGHT                              =  2000;
  public static final int SERVER_VERSION                         =  2001;
  public static final int DISPLAY_NAME_IS_MISSING                =  3;
  public static final int SHUTDOWN_BEFORE_READ                   =  5;
  public static final int PDF_UNAVAILABLE                        =  6;
  public static final int CANNOT_DELETE_TEMP                     =  7;
  public static final int BFO_WARNING                            =  9;
  // for internal message
  public static final int UNKNOWN_ACTION                         = -1;
  public static final int NO_PRINT_REQUEST                       = -2;
  public static final int PRINT_JOB_NOT_NULL                     = -3;
  public static final int DOCUMENT_AND_XML_NOT_NULL              = -4;
  public static final int XML_NOT_NULL                           = -5;
  public static final int RESOURCEURL_NOT_NULL                   = -6;
  public static final int NOT_EXIST_NOT_FILE                     = -7;
  public static final int INVALID_PATH                           = -8;
  public static final int WRONG_UNIT                             = -10;
  public static final int VALUE_MUST_BE_NUMERIC                  = -11;
  public static final int UNKNOWN_PAGE_TYPE                      = -12;
  public static final int INVALID_PORT                           = -20;
  public static final int COULD_NOT_GEN_REPORT                   = -21;
  public static final int COULD_NOT_MODIFY_REPORT                = -22;
  public static final int COULD_NOT_ADD_FOOTER                   = -23;
  public static final int COULD_NOT_COMPRESS                     = -24;
  public static final int COULD_NOT_DECOMPRESS                   = -25;
  public static final int INCOMPATIBLE_OBJECT                    = -27;
  public static final int NO_THEMES                              = -31;
  public static final int NO_XERCES                              = -35;
  public static final int ABNORMAL_SHUTDOWN                      = -36;
  public static final int NO_ICU4J                               = -37;
  public static final int NO_BFO                                 = -38;

  // log prefix
  private static final String INFO      = "INFO ";
  private static final String WARNING   = "WARNING ";
  private static final String ERROR     = "ERROR ";
  
  
  /**
   * Constructor
   */
  public PDFMessages(Locale locale) {
    this.bundle = getResourceBundle(locale);
    // Every new instance becomes the shared one, so constructing with another locale changes the
    // language of all static get, log and getException calls.
    thisBundle = this;
  }
  
  /**
   * Constructor
   */
  public PDFMessages() {
    // DEFAULT_LOCALE is read here, so setDefaultLocale affects only instances created after it.
    this(DEFAULT_LOCALE);
  }
  
  /**
   * set default locale
   */
  public static void setDefaultLocale(Locale locale) {
    // Does not change the shared instance if one already exists; only later constructions use the
    // new locale.
    DEFAULT_LOCALE = locale;
  }
  
  /*
   * return whether running as remote
   */
  public static boolean isRemote() {
    return isRemote;
  }
  
  /**
   * set whether running as remote or local
   *
   * @param isRemote
   */
  public static void setIsRemote(boolean isRemote) {
    PDFMessages.isRemote = isRemote;
  }
  
  
  /**
   * Helper methods
   * get/log/getException
   *
   * Convenience methods which manage creation of the PDFMessages object
   * PDFMessages.get(int)
   * PDFMessages.log(int)
   * PDFMessages.getException(int)
   */
  public static String get(int key) {
    return get(key, true);
  }
  
  
  //--------------------------------------------------------------------
  // static methods which wraps methods in PDFMessages singleton instance
  //--------------------------------------------------------------------
  
  /**
   * get - for non-parameterized message
   */
  public static String get(int key, boolean isPrefix) {
    String key_str = getThisBundle().getMessage(key);
    if (isPrefix) {
      String prefix = getPrefix(key);
      return new StringBuffer().append(prefix).append(key_str).toString();
    } else {
      return key_str;
    }
  }
  
  public static String get(Locale locale, int key, boolean isPrefix) {
    ResourceBundle _bundle = getResourceBundle(locale);

    // - Need to convert key to string to get value out
    String key_str = Integer.toString(key);
    String msg_str = null;

    try {
      msg_str = _bundle.getString(key_str);
    } catch (Exception e) {
      // If the key is missing in the requested locale, this falls back to the shared instance's
      // bundle, and the prefix is still added there.
      return get(key, isPrefix);
    }

    if (isPrefix) {
      String prefix = getPrefix(key);
      return new StringBuffer().append(prefix).append(msg_str).toString();
    } else {
      return msg_str;
    }
  }

  /**
   * get - for parameterized message
   */
  public static String get(int key, Object[] _args) {
    String prefix = getPrefix(key);
    // resolve message text
    String key_str = getThisBundle().getMessage(key, _args);
    return new StringBuffer().append(prefix).append(key_str).toString();
  }
  
  /**
   * log - for non-parameterized message
   * writes the message to the server log
   * @param key message key
   */
  public static void log(int key) {
    log(key, null);
  }
  
  /**
   * log - for parameterized message
   * writes the message to the server log
   * or the console
   * @param key message key
   * @param _args message parameter
   */
  public static void log(int key, Object[] _args) {
    // In remote mode the prefixed text goes to the console and log file. In local mode unprefixed
    // text goes through the server message system.
    if (isRemote()) {
      log(PDFMessages.get(key, _args));
    } else {
      String key_str = getThisBundle().getMessage(key, _args);
      
      int level;
      // Level by key: 10000 and above gives 3, 0 to 9999 gives 5, negative gives 6. This range
      // split differs from the one getPrefix uses.
      if (key >= 10000) {
        level = 3;
      } else if (key >= 0) {
        level = 5;
      } else {
        level = 6;
      }
      
      // Intentionally hardcoded
      String module = "PDF Report Server";
      Message msg = new Message(level, module, key_str);
      msg.send();
    }
  }
  
  /**
   * log exception messages
   */
  public static void log(Throwable t) {
    // Walks the wrapper chain and logs one line for each NestedException or SAXParseException that
    // has a cause. Only the innermost throwable gets a full stack trace. For example, a
    // NestedException wrapping an IOException logs one line, then the IOException's trace.
    while (t != null) {
      // log nested only if it is these special exceptions
      if ((t instanceof NestedException) || (t instanceof SAXParseException)) {
        
        Throwable nested;
        if (t instanceof SAXParseException) {
          // extract the real exception so we can show stack trace
          nested = ((SAXParseException)t).getException();
        } else {
          nested = t.getCause();
        }
        
        // if no cause is set, then just print it
        if (nested == null) {
          logException(t);
          break;
        } else {
          // if null message, use the default message
          String msg = t.getLocalizedMessage();
          if ((msg == null) || (msg.length() == 0)) {
            // The default text is taken without a prefix because it is placed inside an already
            // prefixed line.
            msg = get(NO_MESSAGE, false);
          }
          
          // print the message by itself on one line
          PDFMessages.log(  getNow()
                          + " [EXCEPTION] "
                          + t.getClass().getName()
                          + ": "
                          + msg );
   
          // go log the cause
          t = nested;  // resetting t
        }
      } else {
        logException(t);
        break;
      }
    }
  }
  
  private static void logException(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println(getNow() + " [EXCEPTION]");
    t.printStackTrace(pw);
    pw.flush();
    pw.close();
    sw.flush();
    try {
      sw.close();
    } catch (IOException ioe) {
      // cannot occur with a StringWriter
    }
    
    // Goes through log(String), so stack traces also reach the log file in remote mode.
    PDFMessages.log(sw.toString());
  }
  
  /**
   * getException - for non-parameterized message
   * @param key message key id
   * @return exception carrying the message text
   */
  public static PrintProcessorException getException(int key) {
    // With null arguments the message text is returned as stored, and exceptions carry no severity
    // prefix.
    return new PrintProcessorException(getThisBundle().getMessage(key, null));
  }
 
  /**
   * getException - for parameterized message
   * @param key message key id
   * @param args insert parameter array
   * @return exception carrying the message text
   */
  public static PrintProcessorException getException(int key, Object[] args) {
    return new PrintProcessorException(getThisBundle().getMessage(key, args));
  }
  
  /**
   * getException - for parameterized message and exception
   * @param key message key id
   * @param args insert parameter array
   * @param e generated exception
   * @return exception carrying the message text
   */
  public static PrintProcessorException getException(int key, Object[] args, Exception e) {
    return new PrintProcessorException(getThisBundle().getMessage(key, args), e);
  }
  
  // ---------------[Logging methods]---------------
  /**
   * log to System output and file
   * @param message
   */
  public static void log(String message) {
    System.out.println(message);
    logfile(message);
  }
  
  /**
   * get the logfile
   * @return the log File
   */
  public static File getFile() {
    return file;
  }
  
  /**
   * set the log file to write to
   * @param file log file to write to
   */
  public static void setFile(File file) {
    PDFMessages.file = file;
  }
  
  /**
   * Writes a message to a file
   * @param message the message to write
   */
  private static void logfile(String message) {
    // The file is written only in remote mode with a file set; otherwise log(String) writes to the
    // console only.
    if (file == null || !isRemote())
      return;
    
    // Appends from different threads are serialized. The file is reopened and closed for every
    // message, so no handle stays open between calls.
    synchronized(fileLock) {
      Writer writer = null;
      try {
        writer = getWriter();
   
        // write a newline before the initial output
        if (isFirstMessage) {
          // Once per process, a line break is written first so this run's output starts on its own
          // line after whatever the file already holds.
          isFirstMessage = false;
          writer.write(LINEFEED);
        }
   
        // write the message along with a newline
        writer.write(message + LINEFEED);
        writer.flush();
      } catch (IOException e) {
        // if this fails, just print the stack trace
        e.printStackTrace();
      } finally {
      // if the output stream should be closed, do it
        if (writer != null) {
          try { writer.close(); } catch (Exception e) { }
        }
      }
    }
  }
  
  /**
   * get the Writer
   * @return the writer
   * @throws IOException
   */
  private static Writer getWriter() throws IOException {
    // get the logfile name
    if (file == null) {
      throw new RuntimeException("LogFile file property is not set");
    }
    // Append mode keeps earlier content of the file.
    FileOutputStream fos = new FileOutputStream(file.getPath(), true);
    return new OutputStreamWriter(fos, logFileEncoding);
  }
  
  
  
  /**
   * return appropriate prefix for error message
   */
  private static String getPrefix(int key) {
    // messages with id >= 2000 get no prefix
    if (key >= COPYRIGHT) {
      return "";
    }
  
    // prepare appropriate message prefix
    StringBuffer strBuf = new StringBuffer();
    strBuf.append(getNow());
    strBuf.append(" [");
    if (key >= 1000) {
      strBuf.append(INFO);
    } else if (key >= 0) {
      strBuf.append(WARNING);
    } else {
      strBuf.append(ERROR);
    }
    strBuf.append(key).append("] ");
    return strBuf.toString();
  }

  /**
   * return current time as formatted string
   */
  private static String getNow() {
    Calendar calendar = Calendar.getInstance();
    Date now = calendar.getTime();
    synchronized (dateFormatter) {
      return dateFormatter.format(now);
    }
  }

  
  //--------------------------------------------------------------
  // instance variable private methods
  //--------------------------------------------------------------
  
  /**
   * get the shared instance of this bundle
   * create one if one has not been created yet
   */
  private static PDFMessages getThisBundle() {
    if (thisBundle == null) {
      // On first use the shared instance is built with DEFAULT_LOCALE.
      thisBundle = new PDFMessages();
    }
    return thisBundle;
  }

  /**
   * get the resource bundle for this locale
   * @param locale locale
   * @return a ResourceBundle
   */
  private static ResourceBundle getResourceBundle(Locale locale) 
    throws MissingResourceException {
    // see if we already loaded the right one
    Hashtable bundleHash = (Hashtable)bundles.get(BUNDLE);
    // Bundles are cached per locale under the bundle name. If getBundle throws
    // MissingResourceException, nothing is cached and the exception reaches the caller.
    if (bundleHash != null) {
      ResourceBundle bundle = (ResourceBundle)bundleHash.get(locale);
      if (bundle != null) {
        return bundle;
      }
    }

    // if not, create one
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
      
      // cache the loaded bundle
      if (bundleHash == null) {
        bundleHash = new Hashtable();
        bundles.put(BUNDLE, bundleHash);
      }
      bundleHash.put(locale, bundle);
      
      return bundle;
  }

  /**
   * get the message text
   * @param id id of the message
   * @return message text associated with an id
   */
  private String getMessage(int id) {
    return getString(Integer.toString(id));
  }

  /**
   * get the message text
   * @param id id of the error message
   * @param parms parameters associated with the message { parm0, parm1, parm2 }
   * @return message text associated with an id
   */
  private String getMessage(int id, Object[] parms) {
    return getString(Integer.toString(id), parms);
  }
  
  /**
   * get the string text
   * @param key of the string
   * @return string text associated with key
   */
  private String getString(String key) {
    String message = null;
    try {
      message = this.bundle.getString(key);
    } catch (Exception e) {
      // A missing key gives this placeholder text instead of an exception, so message lookups
      // never fail because a key is missing.
      message = "< Cannot find message for key : " + key + " >";
    }
    return message;
  }

  /**
   * get the string text
   * @param key of the string
   * @param parms parameters associated with the string { parm0, parm1, parm2 }
   * @return string text associated with key
   */
  private String getString(String key, Object[] parms) {
    StringBuffer buf = new StringBuffer();
    if (parms != null) {
      for (int i = 0; i < parms.length; i++) {
        if (parms[i] == null) {
          // Null entries are replaced in the caller's own array, so after the call the array holds
          // the text "null" in those slots instead of nulls.
          parms[i] = STRING_FOR_NULL;
        }
      }
    }

    try {
      String msg = getString(key);
      // With no arguments the stored text is returned as it is, without MessageFormat, so quote
      // marks and {0} placeholders show up literally.
      if (parms == null || parms.length == 0) {
        return msg;
      } else {
        // lock to control access to the shared formatter object
        // otherwise we're not thread safe
        synchronized (formatter) {
          formatter.applyPattern(msg);
          // If the pattern or the arguments are rejected, the catch blocks return whatever is in
          // buf by then, which may be empty or only part of the message.
          formatter.format(parms, buf, null);
          return buf.toString();
        }
      }
    } catch (IllegalArgumentException e) {
      // this occurs if the pattern or the arguments are invalid
      return buf.toString();
    } catch (Exception e) {
      // if anything else goes wrong, just return the buffer
      return buf.toString();
    }
  }
}

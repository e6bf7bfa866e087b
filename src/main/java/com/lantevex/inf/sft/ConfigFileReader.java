/*
 * Loads an XML configuration file, located by name through ConfigFile, into typed settings that
 * the rest of the package reads through package-private accessors. The constructor builds a
 * non-validating DOM parser with external entities turned off, parses the file, checks that the
 * root is <SftCli> and passes the root to readSftCli. readSftCli walks the root's children and
 * delegates to readLogonGateway, readFromServer or readToServer, and each of these fills the
 * shared private fields. Each reader uses null, or a found flag for booleans, to spot duplicate
 * elements, then checks mandatory values and applies defaults after its loop. A configuration must
 * define exactly one of the two streams, and validating a stream creates missing directories on
 * disk as a side effect. Every problem surfaces as an SftException from the constructor, so a
 * constructed object holds every mandatory value for its stream.
 */
package com.lantevex.inf.sft;

import com.lantevex.inf.utl.ConfigFile;
import com.lantevex.inf.utl.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Class to handle the reading and validation of the XML configuration file
//
class ConfigFileReader
{
  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Protected interface
  ////////////////////////////////////////////////////////////////////////////////////////////////

  // CONSTRUCTOR
  // Reads and validates supplied configuration filename
  //
  ConfigFileReader(String configFileName) throws SftException
  {
    Document document = null;

    // Create an XML document builder
    DocumentBuilder documentBuilder = null;
    try
    {
      // Comments are dropped and CDATA sections are merged into the surrounding text.
      // getElementText therefore sees one text node for content such as
      // <password><![CDATA[a<b]]></password>, rather than a CDATA node that it would skip.
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setIgnoringComments(true);
      f.setCoalescing(true);
      // There is no namespace processing and no DTD validation. Tag names are compared literally
      // with getTagName, and structure is enforced by the hand-written readers below rather than
      // by a schema.
      f.setNamespaceAware(false);
      f.setValidating(false);
      // Do not resolve external entities
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // setFeature throws ParserConfigurationException if the underlying parser does not support a
      // feature. The catch below turns that into an SftException before any file is looked at.
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilder = f.newDocumentBuilder();
    }
    catch (ParserConfigurationException ex)
    {
      throw new SftException("Failed to initialise XML document builder", ex);
    }

    // Attempt to find the configuration file
    String configFilePath = ConfigFile.findConfigFile(configFileName);
    // A null from findConfigFile is the not-found signal. This message quotes the name as given,
    // while the trace and the later messages use the resolved path.
    if (configFilePath == null)
    {
      throw new SftException("Failed to find configuration file " + configFileName);
    }

    // The trace reports the resolved path returned by findConfigFile, not the name passed to the
    // constructor.
    Log.sendTrace("LOG_TRACE_EVENT", this.getClass().getName(), "ConfigFileReader",
                  "Reading configuration file \"" + configFilePath + "\"");

    // Parse the configuration file
    try
    {
      // Parse errors and I/O errors are reported separately, so the message distinguishes a
      // malformed file from one that could not be read. Both keep the original exception as the
      // cause.
      document = documentBuilder.parse(configFilePath);
    }
    catch (SAXException ex)
    {
      throw new SftException("Failed to parse configuration file " + configFilePath, ex);
    }
    catch (IOException ex)
    {
      throw new SftException("Failed to load configuration file " + configFilePath, ex);
    }

    // After a successful parse the document element is present. The tag comparison that follows is
    // exact and case-sensitive, so <sftcli> is rejected.
    Element rootElement = document.getDocumentElement();

    // Check root element is what is expected
    if (!rootElement.getTagName().equals("SftCli"))
    {
      throw new SftException("Missing mandatory <SftCli> XML element");
    }

    // SftCli
    //   Read node contents
    readSftCli(rootElement);

    return;
  }

  // Accessors
  //
  int gatewayId()
  {
    // gatewayId_ and timeout_ are non-null after construction. readSftCli requires <logonGateway>,
    // and readLogonGateway throws without an id and defaults the timeout to 60000.
    return gatewayId_.intValue();
  }
  int timeout()
  {
    return timeout_.intValue();
  }
  String[] addresses()
  {
    // Returns the internal array itself, so callers share it with this object. It holds the
    // non-empty <address> values in document order.
    return addresses_;
  }
  String systemGroupId()
  {
    return systemGroupId_;
  }
  String userName()
  {
    return userName_;
  }
  String password()
  {
    return password_;
  }
  String fsService()
  {
    return fsService_;
  }
  String fsName()
  {
    return fsName_;
  }
  int maxCount()
  {
    // Defaults to 20 when <maxCount> is absent or empty. Only readFromServer sets it, so for a
    // to-server configuration it stays 20.
    return maxCount_;
  }
  boolean transferLog()
  {
    return transferLog_;
  }

  boolean fromServerStream()
  {
    // Doubles as the stream selector. readFromServer either sets destinationDirectory_ or throws,
    // so a non-null value means a <fromServer> element was read.
    return (destinationDirectory_ != null);
  }
  File destinationDirectory()
  {
    return destinationDirectory_;
  }
  File triggerDirectory()
  {
    return triggerDirectory_;
  }
  File tmpDirectory()
  {
    // Never null when fromServerStream() is true, because readFromServer falls back to the
    // destination directory.
    return tmpDirectory_;
  }
  String accumulateTo()
  {
    // %TODAY% has already been replaced with the day the file was read, not the day of each call.
    return accumulateTo_;
  }
  boolean convertToWinLineEndings()
  {
    return convertToWinLineEndings_;
  }

  boolean toServerStream()
  {
    // Works the same way as fromServerStream, since readToServer either sets sourceDirectory_ or
    // throws. readSftCli accepts a configuration only when exactly one of the two is true.
    return (sourceDirectory_ != null);
  }
  Pattern filenamePattern()
  {
    return filenamePattern_;
  }
  File sourceDirectory()
  {
    return sourceDirectory_;
  }
  File archiveDirectory()
  {
    return archiveDirectory_;
  }
  int pollPeriod()
  {
    // Unboxes pollPeriod_, which only readToServer sets. For a from-server configuration the field
    // is null and unboxing throws NullPointerException, so call this only when toServerStream() is
    // true.
    return pollPeriod_.intValue();
  }
  Integer sendAfterSeconds()
  {
    // Returned boxed because null means no <sendAfterSeconds> was given. A non-null value has been
    // checked to be greater than zero.
    return sendAfterSeconds_;
  }

  Integer deleteAfterDays()
  {
    // Null when not configured. Otherwise readSftCli has checked that it is greater than zero,
    // whichever stream supplied it.
    return deleteAfterDays_;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Private interface
  ////////////////////////////////////////////////////////////////////////////////////////////////

  // Logon gateway
  private Integer     gatewayId_           = null;
  /**
   * Like the other nullable fields, null here doubles as "not seen yet" for the duplicate checks.
   * An empty element yields null, so it neither counts as seen nor blocks a later element with the
   * same tag.
   */
  private Integer     timeout_             = null;
  private String[]    addresses_           = null;
  private String      systemGroupId_       = null;
  private String      userName_            = null;
  private String      password_            = null;
  // FS location
  private String      fsService_           = null;
  private String      fsName_              = null;
  // Option settings
  private int         maxCount_            = 20;
  // Log output
  private boolean     transferLog_         = false;
  /**
   * A boolean cannot be null, so this flag records that <transferLog> was seen, for the duplicate
   * check. transferLog_ alone cannot tell an explicit "false" from an absent element.
   */
  private boolean     transferLogSpecified_= false;

  // From server stream
  private File        destinationDirectory_ = null;
  private File        triggerDirectory_    = null;
  private File        tmpDirectory_        = null;
  private String      accumulateTo_        = null;
  private boolean     convertToWinLineEndings_ = false;
  /**
   * Presence flag for <convertToWindowsLineEndings>, kept for the same reason as
   * transferLogSpecified_.
   */
  private boolean     convertToWinLineFound_   = false;

  // To server stream
  private Pattern     filenamePattern_     = null;
  private File        sourceDirectory_     = null;
  private File        archiveDirectory_    = null;
  /**
   * Stays null for a from-server configuration; readToServer fills in the default of 60 when the
   * element is absent.
   */
  private Integer     pollPeriod_          = null;
  private Integer     sendAfterSeconds_    = null;

  // Shared between streams
  private Integer     deleteAfterDays_     = null;

  // SftCli
  //   - logonGateway
  //   - fsService
  //   - fsName
  //   - transferLog?
  //   - fromServer | toServer
  //
  private void readSftCli(Element element) throws SftException
  {
    // Only element children are examined, so whitespace text between tags is skipped. Any element
    // with an unknown tag aborts the whole read.
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        Element el = (Element)node;

        // Logon gateway
        //
        if (el.getTagName().equals("logonGateway"))
        {
          // The first readLogonGateway sets gatewayId_ or throws, so a second <logonGateway> is
          // caught here rather than as a duplicate <id> inside it.
          if (gatewayId_ != null)
          {
            throw new SftException("Duplicate <logonGateway> XML element");
          }
          readLogonGateway(el);
        }

        // FS service
        //
        else if (el.getTagName().equals("fsService"))
        {
          if (fsService_ != null)
          {
            throw new SftException("Duplicate <fsService> XML element");
          }
          // An empty <fsService/> returns null and leaves the field unset, so the element is later
          // reported as missing rather than as a duplicate.
          fsService_ = getElementText(el);
        }

        // FS name
        //
        else if (el.getTagName().equals("fsName"))
        {
          if (fsName_ != null)
          {
            throw new SftException("Duplicate <fsName> XML element");
          }
          fsName_ = getElementText(el);
        }

        // Transfer log
        //
        else if (el.getTagName().equals("transferLog"))
        {
          if (transferLogSpecified_)
          {
            throw new SftException("Duplicate <transferLog> XML element");
          }
          String transferLogStr = getElementText(el);
          if (transferLogStr == null) transferLogStr = "";
          // Matching ignores case, but the text is not trimmed. "True" is accepted; " true " and an
          // empty element are rejected.
          if (transferLogStr.toUpperCase().equals("TRUE"))
          {
            transferLog_ = true;
          }
          else if (!transferLogStr.toUpperCase().equals("FALSE"))
          {
            throw new SftException("Invalid setting '" + transferLogStr +
                                   "' for <transferLog> XML element" +
                                   ", valid values are 'true' or 'false'");
          }
          // Set even for "false", so a second element is still rejected.
          transferLogSpecified_ = true;
        }

        // From server stream
        //   - destinationDirectory
        //   - deleteAfterDays?
        //   - maxCount?
        //   - accumulateTo?
        //
        else if (el.getTagName().equals("fromServer"))
        {
          if (fromServerStream())
          {
            throw new SftException("Duplicate <fromServer> XML element");
          }
          // readFromServer checks and may create directories at once, before the mandatory checks
          // after this loop run. A file that fails later can therefore still leave new directories
          // behind.
          readFromServer(el);
        }
        // To server stream
        //   - filenamePattern
        //   - sourceDirectory
        //   - archiveDirectory
        //   - pollPeriod?
        //   - deleteAfterDays?
        //
        else if (el.getTagName().equals("toServer"))
        {
          if (toServerStream())
          {
            throw new SftException("Duplicate <toServer> XML element");
          }
          // Having both stream kinds is not stopped here. The exactly-one rule is enforced after
          // the loop, unless a shared field such as deleteAfterDays_ raises a duplicate error
          // first.
          readToServer(el);
        }
        // Unrecognised tag
        //
        else
        {
          throw new SftException("Unexpected XML element <" + el.getTagName() + ">");
        }
      }
    }

    // Make sure all mandatory elements were present
    //
    if (gatewayId_ == null)
    {
      // These checks run only after every child has been read, so the order of elements inside
      // <SftCli> does not matter.
      throw new SftException("Missing mandatory <logonGateway> XML element");
    }
    if (fsService_ == null)
    {
      throw new SftException("Missing mandatory <fsService> XML element");
    }
    if (fsName_ == null)
    {
      throw new SftException("Missing mandatory <fsName> XML element");
    }
    // Exactly one stream is required; neither and both fail with the same message.
    if ((!fromServerStream() && !toServerStream()) ||
        (fromServerStream() && toServerStream()))
    {
      throw new SftException("Must define either a <fromServer> XML element or a <toServer> XML element");
    }

    // deleteAfterDays is range-checked here rather than in the stream readers, because both
    // readers write the same field. Zero and negatives such as -3 are rejected, and an absent
    // value is allowed.
    if (deleteAfterDays_ != null &&
        deleteAfterDays_.intValue() <= 0)
    {
      throw new SftException("Value of <deleteAfterDays> XML element must be greater than zero");
    }

    return;
  }

  // Logon gateway
  //   - id
  //   - timeout?
  //   - address+
  //   - systemGroupId
  //   - userName
  //   - password
  //
  private void readLogonGateway(Element element) throws SftException
  {
    NodeList nodeList = element.getChildNodes();
    // Collected in a Vector because the number of <address> elements is not known until the loop
    // ends. The values are copied into addresses_ afterwards.
    Vector<String> addresses = new Vector<String>();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node    node = nodeList.item(i);
      Element el   = null;

      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        el = (Element)node;

        // Gateway ID
        //
        if (el.getTagName().equals("id"))
        {
          if (gatewayId_ != null)
          {
            throw new SftException("Duplicate <id> XML element");
          }
          // getElementInteger throws on non-numeric text and returns null for an empty element. In
          // the null case gatewayId_ stays null and the check after the loop reports <id> as
          // missing.
          gatewayId_ = getElementInteger(el);
        }

        // Timeout
        //
        else if (el.getTagName().equals("timeout"))
        {
          if (timeout_ != null)
          {
            throw new SftException("Duplicate <timeout> XML element");
          }
          timeout_ = getElementInteger(el);
        }
        // Address
        //
        else if (el.getTagName().equals("address"))
        {
          // Empty <address/> elements are skipped silently rather than rejected. Repeats are
          // allowed, so the same address given twice appears twice.
          if (getElementText(el) != null)
          {
            addresses.addElement(getElementText(el));
          }
        }

        // System group ID
        //
        else if (el.getTagName().equals("systemGroupId"))
        {
          if (systemGroupId_ != null)
          {
            throw new SftException("Duplicate <systemGroupId> XML element");
          }
          systemGroupId_ = getElementText(el);
        }

        // User name
        //
        else if (el.getTagName().equals("userName"))
        {
          if (userName_ != null)
          {
            throw new SftException("Duplicate <userName> XML element");
          }
          userName_ = getElementText(el);
        }

        // Password
        //
        else if (el.getTagName().equals("password"))
        {
          if (password_ != null)
          {
            throw new SftException("Duplicate <password> XML element");
          }
          password_ = getElementText(el);
        }

        // Unrecognised tag
        //
        else
        {
          throw new SftException("Unexpected XML element <" + el.getTagName() + ">");
        }
      }
    }

    // Check mandatory fields where present
    if (gatewayId_ == null)
    {
      throw new SftException("Missing mandatory <id> XML element");
    }
    // A supplied timeout gets no range check, so 0 or a negative value passes through unchanged.
    if (timeout_ == null)
    {
      // Set timeout to default
      timeout_ = new Integer(60000);
    }

    // At least one non-empty address is required. For example, three <address> elements, one of
    // them empty, give a two-entry array.
    if (addresses.size() == 0)
    {
      throw new SftException("Missing mandatory <address> XML element");
    }
    addresses_ = new String[addresses.size()];
    for (int i = 0; i < addresses.size(); i++)
    {
      addresses_[i] = addresses.elementAt(i);
    }

    // These three values are taken as the first text node holds them, including any surrounding
    // whitespace.
    if (systemGroupId_ == null)
    {
      throw new SftException("Missing mandatory <systemGroupId> XML element");
    }
    if (userName_ == null)
    {
      throw new SftException("Missing mandatory <userName> XML element");
    }
    if (password_ == null)
    {
      throw new SftException("Missing mandatory <password> XML element");
    }

    return;
  }


  // From server stream
  //   - destinationDirectory
  //   - triggerDirectory?
  //   - tmpDirectory?
  //   - deleteAfterDays?
  //   - maxCount?
  //   - accumulateTo?
  //   - convertToWindowsLineEndings?
  //
  private void readFromServer(Element element) throws SftException
  {
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        Element el = (Element)node;

        // Destination directory
        //
        if (el.getTagName().equals("destinationDirectory"))
        {
          if (destinationDirectory_ != null)
          {
            throw new SftException("Duplicate <destinationDirectory> XML element");
          }
          // An empty element leaves the field null. It then escapes the duplicate check and is
          // finally reported as missing.
          String destinationDirectoryPath = getElementText(el);
          if (destinationDirectoryPath != null)
          {
            destinationDirectory_ = new File(destinationDirectoryPath);
          }
        }

        // Trigger file directory
        //
        else if (el.getTagName().equals("triggerDirectory"))
        {
          if (triggerDirectory_ != null)
          {
            throw new SftException("Duplicate <triggerDirectory> XML element");
          }
          String triggerDirectoryPath = getElementText(el);
          if (triggerDirectoryPath != null)
          {
            triggerDirectory_ = new File(triggerDirectoryPath);
          }
        }

        // Temporary work directory
        //
        else if (el.getTagName().equals("tmpDirectory"))
        {
          if (tmpDirectory_ != null)
          {
            throw new SftException("Duplicate <tmpDirectory> XML element");
          }
          String tmpDirectoryPath = getElementText(el);
          if (tmpDirectoryPath != null)
          {
            tmpDirectory_ = new File(tmpDirectoryPath);
          }
        }

        // Delete after days
        //
        else if (el.getTagName().equals("deleteAfterDays"))
        {
          if (deleteAfterDays_ != null)
          {
            throw new SftException("Duplicate <deleteAfterDays> XML element");
          }
          // Writes the field shared with readToServer; its positive-value check happens later in
          // readSftCli.
          deleteAfterDays_ = getElementInteger(el);
        }

        // Max Count
        //
        else if (el.getTagName().equals("maxCount"))
        {
          // A later <maxCount> replaces an earlier one. Zero is accepted; the default is 20, and an
          // empty element leaves the value as it was.
          if (getElementInteger(el) != null) maxCount_ = getElementInteger(el).intValue();
          if (maxCount_ < 0)
          {
            throw new SftException("Invalid maxCount value, must be >= 0");
          }
        }

        // Accumulate to
        //
        else if (el.getTagName().equals("accumulateTo"))
        {
          if (accumulateTo_ != null)
          {
            throw new SftException("Duplicate <accumulateTo> XML element");
          }
          String accumulateToPath = getElementText(el);
          if (accumulateToPath == null)
          {
            throw new SftException("Empty <accumulateTo> XML element");
          }
          // The check looks for the platform's File.separator in the raw text before %TODAY% is
          // replaced, so the value must be a bare file name.
          if (accumulateToPath.indexOf(File.separator) != -1)
          {
            throw new SftException("accumulateTo cannot specify a directory");
          }
          Pattern p = Pattern.compile("%TODAY%");
          Matcher m = p.matcher(accumulateToPath);
          SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
          // Replaces every %TODAY% occurrence, once at construction, with the eight-digit yyyyMMdd
          // stamp of the current day. For example, "acc_%TODAY%.dat" becomes "acc_" followed by
          // those eight digits and ".dat". The stamp holds only digits, so replaceAll finds no
          // group references in it.
          accumulateTo_ = m.replaceAll((new SimpleDateFormat("yyyyMMdd")).format(new Date()));
        }

        // Convert to Windows line endings
        //
        else if (el.getTagName().equals("convertToWindowsLineEndings"))
        {
          if (convertToWinLineFound_)
          {
            throw new SftException("Duplicate <convertToWindowsLineEndings> XML element");
          }
          String convertToWinLineEndingsStr = getElementText(el);
          if (convertToWinLineEndingsStr == null) convertToWinLineEndingsStr = "";
          // Parsed the same way as <transferLog>: case-insensitive true or false, untrimmed,
          // anything else rejected.
          if (convertToWinLineEndingsStr.toUpperCase().equals("TRUE"))
          {
            convertToWinLineEndings_ = true;
          }
          else if (!convertToWinLineEndingsStr.toUpperCase().equals("FALSE"))
          {
            throw new SftException("Invalid setting '" + convertToWinLineEndingsStr +
                                   "' for <convertToWindowsLineEndings> XML " +
                                   " element, valid values are 'true' or " +
                                   "'false'");
          }
          convertToWinLineFound_ = true;
        }

        // Unrecognised tag
        //
        else
        {
          throw new SftException("Unexpected XML element <" + el.getTagName() + ">");
        }
      }
    }

    // Destination directory
    //
    if (destinationDirectory_ == null)
    {
      throw new SftException("Missing mandatory <destinationDirectory> XML element");
    }
    // An existing path must be a directory. A missing one is created together with any missing
    // parents, and a false return from mkdirs becomes an SftException.
    if (destinationDirectory_.exists())
    {
      if (!destinationDirectory_.isDirectory())
      {
        throw new SftException("Destination directory \"" + destinationDirectory_.getPath() +
                               "\" is not a directory");
      }
    }
    else
    {
      if (destinationDirectory_.mkdirs() == false)
      {
        throw new SftException("Failed to create destination directory \"" +
                               destinationDirectory_.getPath() + "\"");
      }
      if (Log.traceEnabled("LOG_TRACE_L1"))
      {
        Log.sendTrace("LOG_TRACE_L1", this.getClass().getName(), "readFromServer",
                      "Created directory \"" + destinationDirectory_.getPath() + "\"");
      }
    }

    // Trigger directory
    //
    if (triggerDirectory_ != null)
    {
      if (triggerDirectory_.exists())
      {
        if (!triggerDirectory_.isDirectory())
        {
          throw new SftException("Trigger directory \"" + triggerDirectory_.getPath() +
                                 "\" is not a directory");
        }
      }
      else
      {
        if (triggerDirectory_.mkdirs() == false)
        {
          throw new SftException("Failed to create trigger directory \"" +
                                 triggerDirectory_.getPath() + "\"");
        }
        if (Log.traceEnabled("LOG_TRACE_L1"))
        {
          Log.sendTrace("LOG_TRACE_L1", this.getClass().getName(), "readFromServer",
                        "Created directory \"" + triggerDirectory_.getPath() + "\"");
        }
      }
      // File.equals compares the path names as given, so the two paths are treated as the same
      // directory only when they are written identically.
      if (triggerDirectory_.equals(destinationDirectory_))
      {
        throw new SftException("Trigger directory \"" + triggerDirectory_.getPath() +
                               "\" cannot be the same as the destination " +
                               "directory");
      }
    }

    // Temporary work directory
    //
    if (tmpDirectory_ == null)
    {
      // The fallback is the same File object as the destination, so it needs no existence check or
      // creation on this path.
      tmpDirectory_ = destinationDirectory_;
    }
    else
    {
      if (tmpDirectory_.exists())
      {
        if (!tmpDirectory_.isDirectory())
        {
          throw new SftException("Temporary directory \"" + tmpDirectory_.getPath() +
                                 "\" is not a directory");
        }
      }
      else
      {
        if (tmpDirectory_.mkdirs() == false)
        {
          throw new SftException("Failed to create temporary directory \"" +
                                 tmpDirectory_.getPath() + "\"");
        }
        if (Log.traceEnabled("LOG_TRACE_L1"))
        {
          Log.sendTrace("LOG_TRACE_L1", this.getClass().getName(), "readFromServer",
                        "Created directory \"" + tmpDirectory_.getPath() + "\"");
        }
      }
    }

    return;
  }



  // To server stream
  //   - filenamePattern
  //   - sourceDirectory
  //   - archiveDirectory
  //   - pollPeriod?
  //   - sendAfterSeconds?
  //   - deleteAfterDays?
  //
  private void readToServer(Element element) throws SftException
  {
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        Element el = (Element)node;

        // Filename pattern
        //
        if (el.getTagName().equals("filenamePattern"))
        {
          if (filenamePattern_ != null)
          {
            throw new SftException("Duplicate <filenamePattern> XML element");
          }
          String filenamePatternStr = getElementText(el);
          // An empty element leaves the pattern null, and it is reported as missing after the
          // loop.
          if (filenamePatternStr != null)
          {
            try
            {
              // The text is compiled as given, as a java.util.regex pattern. A syntax error, such
              // as the unclosed bracket in "[a-z.txt", becomes an SftException carrying the regex
              // engine's message.
              filenamePattern_ = Pattern.compile(filenamePatternStr);
            }
            catch (PatternSyntaxException ex)
            {
              throw new SftException("Invalid filename pattern - " + ex.getMessage());
            }
          }
        }

        // Source directory
        //
        else if (el.getTagName().equals("sourceDirectory"))
        {
          if (sourceDirectory_ != null)
          {
            throw new SftException("Duplicate <sourceDirectory> XML element");
          }
          String sourceDirectoryPath = getElementText(el);
          if (sourceDirectoryPath != null)
          {
            sourceDirectory_ = new File(sourceDirectoryPath);
          }
        }

        // Archive directory
        //
        else if (el.getTagName().equals("archiveDirectory"))
        {
          if (archiveDirectory_ != null)
          {
            throw new SftException("Duplicate <archiveDirectory> XML element");
          }
          String archiveDirectoryPath = getElementText(el);
          if (archiveDirectoryPath != null)
          {
            archiveDirectory_ = new File(archiveDirectoryPath);
          }
        }

        // Poll period
        //
        else if (el.getTagName().equals("pollPeriod"))
        {
          if (pollPeriod_ != null)
          {
            throw new SftException("Duplicate <pollPeriod> XML element");
          }
          pollPeriod_ = getElementInteger(el);
        }

        // Send after seconds
        //
        else if (el.getTagName().equals("sendAfterSeconds"))
        {
          if (sendAfterSeconds_ != null)
          {
            throw new SftException("Duplicate <sendAfterSeconds> XML element");
          }
          sendAfterSeconds_ = getElementInteger(el);
        }

        // Delete after days
        //
        else if (el.getTagName().equals("deleteAfterDays"))
        {
          if (deleteAfterDays_ != null)
          {
            throw new SftException("Duplicate <deleteAfterDays> XML element");
          }
          deleteAfterDays_ = getElementInteger(el);
        }

        // Unrecognised tag
        //
        else
        {
          throw new SftException("Unexpected XML element <" + el.getTagName() + ">");
        }
      }
    }

    // Filename pattern
    //
    if (filenamePattern_ == null)
    {
      throw new SftException("Missing mandatory <filenamePattern> XML element");
    }

    // Source directory
    //
    if (sourceDirectory_ == null)
    {
      throw new SftException("Missing mandatory <sourceDirectory> XML element");
    }
    // Unlike the other directories, the source directory is never created; it must already exist.
    if (!sourceDirectory_.exists())
    {
      throw new SftException("Source directory \"" + sourceDirectory_.getPath() +
                             "\" does not exist");
    }
    if (!sourceDirectory_.isDirectory())
    {
      throw new SftException("Source directory \"" + sourceDirectory_.getPath() +
                             "\" is not a directory");
    }

    // Archive directory
    //
    if (archiveDirectory_ == null)
    {
      throw new SftException("Missing mandatory <archiveDirectory> XML element");
    }
    if (archiveDirectory_.exists())
    {
      if (!archiveDirectory_.isDirectory())
      {
        throw new SftException("Archive directory \"" + archiveDirectory_.getPath() +
                               "\" is not a directory");
      }
    }
    else
    {
      if (archiveDirectory_.mkdirs() == false)
      {
        throw new SftException("Failed to create archive directory \"" +
                               archiveDirectory_.getPath() + "\"");
      }
    }
    // This comparison runs after creation. If both paths are written the same, the source already
    // exists, so nothing new is created before the error.
    if (archiveDirectory_.equals(sourceDirectory_))
    {
      throw new SftException("Archive directory \"" + archiveDirectory_.getPath() +
                             "\" cannot be the same as the source directory");
    }

    // Poll period
    //
    if (pollPeriod_ == null)
    {
      // Set to default
      pollPeriod_ = new Integer(60);
    }
    else
    {
      // Zero or a negative value is rejected, and no upper limit is applied.
      if (pollPeriod_.intValue() <= 0)
      {
        throw new SftException("Value of <pollPeriod> XML element must be greater than zero");
      }
    }

    // Send after seconds
    //
    if (sendAfterSeconds_ != null)
    {
      // Only a supplied value is checked. An absent one stays null and reaches callers as null.
      if (sendAfterSeconds_.intValue() <= 0)
      {
        throw new SftException("Value of <sendAfterSeconds> XML element must be greater than zero");
      }
    }

    return;
  }


  // Returns the text contents of the supplied XML element or null if the element is empty
  //
  private String getElementText(Element element) throws SftException
  {
    String elementText = null;
    NodeList nodeList = element.getChildNodes();
    // Returns the first text child only, untrimmed. With coalescing on, a text-only element
    // normally has one such node. <a/> and <a></a> have no children and give null, while "<a>
    // </a>" gives a single space rather than null.
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.TEXT_NODE)
      {
        try
        {
          elementText = node.getNodeValue();
        }
        catch (DOMException ex)
        {
          // getNodeValue can raise DOMException when the value would exceed what a DOMString can
          // hold; it is wrapped with the tag name.
          throw new SftException("Failed to read text value of <" +
                                 element.getTagName() + "> XML element");
        }
        // Stops at the first text node, so later text nodes, such as text after a nested element,
        // are ignored.
        break;
      }
    }

    return elementText;
  }

  // Returns the element's text contents as an integer or null if the element is empty
  //
  private Integer getElementInteger(Element element) throws SftException
  {
    Integer elementInteger = null;

    String elementText;
    if ((elementText = getElementText(element)) != null)
    {
      try
      {
        // Integer.valueOf accepts only an optional sign and decimal digits. " 5" with a space,
        // "5.0", or a value beyond Integer.MAX_VALUE such as 3000000000 all fail and are reported
        // with the tag name.
        elementInteger = Integer.valueOf(elementText);
      }
      catch (NumberFormatException ex)
      {
        throw new SftException("Failed to read integer value of <" +
                               element.getTagName() + "> XML element");
      }
    }

    return elementInteger;
  }
}

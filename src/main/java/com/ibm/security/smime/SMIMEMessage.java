package com.ibm.security.smime;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.CharacterDecoder;
import com.ibm.misc.Debug;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs7.ContentInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Description: This class represents an S/MIME message that does not
 * necessarily contain PKCS7 information.
 * Examples of use:
 *
 * // Creating SMIMEMessage using InputStream
 * SMIMEMessage smime = new SMIMEMessage(inStream);
 *
 * // Creating SMIMEMessage using String - msg1 is name of file containing S/MIME message
 * SMIMEMessage smime = new SMIMEMessage(msg1);
 *
 * To parse PKCS7 or CertificationRequest using SMIMEMessage:
 *
 * SMIMEMessage smime = new SMIMEMessage(inStream);
 * // Get PKCS7 from Message
 * ContentInfo contentinfo = smime.getContentInfo() ;
 */

public final class SMIMEMessage implements Cloneable {

  /**
   * Header information for the S/MIME message as byte array
   */
  private byte[] header;
	
  /**
   * Hashtable containing key/value entries from the header information
   * of the S/MIME message
   */
  private Hashtable htable;

  /**
   * Body of the S/MIME information as byte array
   */
  private byte[] body;

  /**
   * Content section found between the boundaries of the S/MIME message
   */
  private byte[] message;
	
  /**
   * ContentInfo part of S/MIME message
   */
  private byte[] contentInfoBytes;
	
  /**
   * CertificationRequest part of S/MIME message
   */
  private byte[] certRequestBytes;
	
  /**
   * Name of provider to be used. null means use system default.
   */
  private String provider = null;

  /**
   * debug variable
   */
  private static Debug debug = Debug.getInstance("ibmpkcs");
	
  /**
   * name of this class
   */
  private static String className = "com.ibm.security.smime.SMIMEMessage";

  /**
   * End of line
   */
  private static String crlf = "\r\n";

  /**
   * crlf in byte array format
   */
  private static byte[] crlfbytes = null;

  /**
   * base64 Content-Transfer-Encoding
   */
  private static String BASE64 = "base64";

  static {
    try {
      // ISO-8859-1 maps each char 0-255 to exactly one byte, so bytes survive the String/byte
      // round trips used throughout this class unchanged; the platform default charset is only a
      // fallback.
      crlfbytes = crlf.getBytes("8859_1");
    }
    catch (UnsupportedEncodingException ex) {
      crlfbytes = crlf.getBytes();
    }
  }
	
  /** 
   * Reads a S/MIME message from an input stream.
   *
   * @param in an input stream holding the S/MIME data.
   * @exception IOException if error occurs reading the data.
   */
  public SMIMEMessage(InputStream in) throws IOException {
    // Public methods trace at level 16384, private parsing methods at 8192.
    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", in);

    // The stream is read to its end, and closed here even though the caller opened it.
    byte message[] = in.readAllBytes();
    in.close();
    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }

  /** 
   * Reads a S/MIME message from an input stream and uses the
   * specified provider.
   *
   * @param in an input stream holding the S/MIME data.
   * @param provider Name of provider to be used.
   * @exception IOException if error occurs reading the data.
   */
  public SMIMEMessage(InputStream in, String provider) 
    throws IOException {

    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", in, provider);

    // Copied so this instance keeps its own provider string; null leaves the system default.
    if (provider != null)
      this.provider = new String(provider);
    byte message[] = in.readAllBytes();
    in.close();
    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }
	
  /** 
   * Reads an S/MIME message from the contents of the specified file.
   *
   * @param file the name of the file holding the S/MIME data
   * @exception IOException if error occurs reading the file.
   */
  public SMIMEMessage(String file) throws IOException {
    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", file);

    // The file stream is opened and closed within the constructor.
    FileInputStream in = new FileInputStream(file);
    byte message[] = in.readAllBytes();
    in.close();
    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }

  /** 
   * Reads an S/MIME message from the contents of the specified file
   * and uses the specified provider.
   *
   * @param file the name of the file holding the S/MIME data
   * @param provider Name of provider to be used.
   * @exception IOException if error occurs reading the file.
   */
  public SMIMEMessage(String file, String provider) throws IOException {
    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", file, provider);

    FileInputStream in = new FileInputStream(file);
    if (provider != null)
      this.provider = new String(provider);
    byte message[] = in.readAllBytes();
    in.close();
    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }
	
  /** 
   * Reads an S/MIME message from the contents of the specified 
   * byte array.
   *
   * @param message the byte array holding the S/MIME data
   * @exception IOException if error occurs reading the byte array.
   */
  public SMIMEMessage(byte message[]) throws IOException {
    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", message);

    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }
	
  /** 
   * Reads an S/MIME message from the contents of the specified 
   * byte array and uses the specified provider.
   *
   * @param message the byte array holding the S/MIME data
   * @param provider Name of provider to be used.
   * @exception IOException if error occurs reading the byte array.
   */
  public SMIMEMessage(byte message[], String provider) throws IOException {
    if (debug != null)
      debug.entry(16384L, className, "SMIMEMessage", message, provider);

    if (provider != null)
      this.provider = new String(provider);
    parse(message);
    if (debug != null)
      debug.exit(16384L, className, "SMIMEMessage");
  }
	
  /**
   * Creates and returns a copy of this SMIMEMessage instance.
   *
   * @return A clone of this instance.
   */
  public Object clone() {
    try {
      if (debug != null)
	debug.entry(16384L, className, "clone");

      // The copy is made by reparsing the bytes from getBytes with the same provider. Any failure
      // is logged and null is returned instead of an exception.
      SMIMEMessage smime = new SMIMEMessage(this.getBytes(), provider);
      if (debug != null)
	debug.exit(16384L, className, "clone_1", smime);

      return smime;
    }
    catch (Exception ex) {
      if (debug != null) {
	debug.exception(16384L, className, "clone", ex);
	debug.exit(16384L, className, "clone_2", null);
      }
      return null;
    }
  }
	
  /**
   * Retrieves the S/MIME message body.
   *
   * @return S/MIME message body.
   */
  public byte[] getBody() {
    if (debug != null)
      debug.entry(16384L, className, "getBody");

    if (body == null) {
      if (debug != null)
	debug.exit(16384L, className, "getBody_1", null);

      return null;
    }

    if (debug != null)
      debug.exit(16384L, className, "getBody_2", body.clone());

    // A copy is returned so callers cannot change the parsed body held here.
    return body.clone();
  }
	
  /**
   * Returns the boundary value used to separate content sections, or
   * null if no boundary value exists.
   *
   * @return Returns the boundary value used to separate content sections, 
   *         or null if no boundary value exists.
   */
  private String getBoundary() {
    String ret = null;
    String token = "boundary=";

    if (debug != null)
      debug.entry(8192L, className, "getBoundary");

    // The key lookup is case-sensitive, so only a header field spelled exactly "Content-Type"
    // yields a boundary.
    String contentType = (String) htable.get("Content-Type");

    if (contentType == null) {
      if (debug != null)
	debug.exit(8192L, className, "getBoundary_1", ret);

      return ret;
    }

    // The match on "boundary=" is case-sensitive; the value keeps whatever follows the colon,
    // including leading spaces, which indexOf skips over.
    int index = contentType.indexOf(token);
    
    // Example: for ' multipart/signed; boundary="abc"; micalg=sha1' rest is '"abc"; micalg=sha1'
    // and the result is "abc"; for ' x; boundary=abc; y' the result is also "abc". An empty value
    // after "boundary=" yields "", not null.
    if (index > -1) {
      ret = "";
      String rest = contentType.substring(index+token.length(), contentType.length());
      int restLen = rest.length();

      boolean quoted = false;
      for (int i=0; i<restLen; i++) {
	char ch = rest.charAt(i);
	if (ch == '\"') {
	  // A quote makes the copy restart at index 1 of rest and run to the next quote or ';', after
	  // which the outer loop stops.
	  for (int j=1; j<restLen; j++) {
	    char ch2 = rest.charAt(j);
	    if (ch2 == '\"' || ch2 == ';')
	      break;

	    ret += ch2;
	  }

	  quoted = true;
	}

	if (quoted || ch == ' ' || ch==';') 
	  break;
	else
	  ret += ch;
      }
    }

    if (debug != null)
      debug.exit(8192L, className, "getBoundary_2", ret);

    return ret;
  }
	
  /**
   * Retrieves the S/MIME message as a byte array.
   *
   * @return S/MIME message as a byte array.
   * @exception IOException if error occurs.
   */
  public byte[] getBytes() throws IOException {

    if (debug != null)
      debug.entry(16384L, className, "getBytes");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header already ends with CRLF; the blank line that separates it from the body is added.
    // A message read without a blank line has no body, and none is written.
    out.write(header);
    if (body != null) {
      out.write(crlfbytes);
      out.write(body);
    }

    byte ret[] = out.toByteArray();
    if (debug != null)
      debug.exit(16384L, className, "getBytes", ret);

    return ret;
  }

  /**
   * Retrieves the S/MIME message's CertificationRequest message.
   *
   * @return CertificationRequest part of S/MIME message.
   * @exception IOException if error occurs.
   */
  public CertificationRequest getCertificationRequest()
    throws IOException {

    if (debug != null)
      debug.entry(16384L, className, "getCertificationRequest");

    if (certRequestBytes == null) {
      if (debug != null)
	debug.exit(16384L, className, "getCertificationRequest_1", null);

      return null;
    }

    CharacterDecoder dec = new BASE64Decoder();

    byte buffer[] = null;
    try {
      // The stored bytes are base64 text; they are decoded here on every call and a new
      // CertificationRequest is built with this instance's provider.
      buffer = dec.decodeBuffer(new String(certRequestBytes, "8859_1"));
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(16384L, className, "getCertificationRequest", ex);

      buffer = dec.decodeBuffer(new String(certRequestBytes));
    }

    CertificationRequest ret = new CertificationRequest(buffer, provider);
    if (debug != null)
      debug.exit(16384L, className, "getCertificationRequest_2", ret);

    return ret;
  }
	
  /**
   * Retrieves the S/MIME message's CertificationRequest message
   * as a byte array.
   *
   * @return CertificationRequest part of S/MIME message as a
   *         byte array.
   */
  public byte[] getCertificationRequestBytes() {
    if (debug != null)
      debug.entry(16384L, className, "getCertificationRequestBytes");

    if (certRequestBytes == null) {
      if (debug != null)
	debug.exit(16384L, className, "getCertificationRequestBytes_1", null);

      return null;
    }

    if (debug != null)
      debug.exit(16384L, className, "getCertificationRequestBytes_2", 
		 certRequestBytes.clone() );
    
    return certRequestBytes.clone();
  }
	
  /**
   * Retrieves the S/MIME message's ContentInfo message.
   *
   * @return ContentInfo part of S/MIME message.
   * @exception IOException if error occurs.
   */
  public ContentInfo getContentInfo()
    throws IOException {

    if (debug != null)
      debug.entry(16384L, className, "getContentInfo");

    if (contentInfoBytes == null) {
      if (debug != null)
	debug.exit(16384L, className, "getContentInfo_1", null);

      return null;
    }

    CharacterDecoder dec = new BASE64Decoder();
    byte buffer[] = null;
    try {
      // The stored bytes are base64 text; they are decoded here on every call and a new
      // ContentInfo is built with this instance's provider.
      buffer = dec.decodeBuffer(new String(contentInfoBytes, "8859_1"));
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(16384L, className, "getContentInfo", ex);

      buffer = dec.decodeBuffer(new String(contentInfoBytes));
    }

    ContentInfo ret = new ContentInfo(buffer, provider);
    if (debug != null)
      debug.exit(16384L, className, "getContentInfo_2", ret);

    return ret;
  }
	
  /**
   * Retrieves the S/MIME message's ContentInfo message
   * as a byte array.
   *
   * @return ContentInfo part of S/MIME message as a
   *         byte array.
   */
  public byte[] getContentInfoBytes() {
    if (debug != null)
      debug.entry(16384L, className, "getContentInfoBytes");

    if (contentInfoBytes == null) {
      if (debug != null)
	debug.exit(16384L, className, "getContentInfoBytes_1", null);

      return null;
    }

    if (debug != null)
      debug.exit(16384L, className, "getContentInfoBytes_2", 
		 contentInfoBytes.clone());
    
    return contentInfoBytes.clone();
  }
	
  /**
   * Returns the content transfer encoding for the S/MIME message, or
   * null if no content transfer encoding value exists.
   *
   * @return Returns the content transfer encoding for the S/MIME message, 
   *         or null if no content transfer encoding value exists
   */
  private String getContentTransferEncoding() {
    if (debug != null)
      debug.entry(8192L, className, "getContentTransferEncoding");

    // Trimmed because the stored value keeps the space after the colon; the base64 test ignores
    // case.
    String ret = (String) htable.get("Content-Transfer-Encoding");
    if (ret != null)
      ret = ret.trim();

    if (debug != null)
      debug.exit(8192L, className, "getContentTransferEncoding", ret);
	
    return ret;
  }
	
  /**
   * Retrieves the S/MIME message header.
   *
   * @return S/MIME message header as a byte array.
   */
  public byte[] getHeader() {
    if (debug != null)
      debug.entry(16384L, className, "getHeader");

    if (header == null) {
      if (debug != null)
	debug.exit(16384L, className, "getHeader_1", null);

      return null;
    }

    if (debug != null)
      debug.exit(16384L, className, "getHeader_2", header.clone());

    return header.clone();
  }
	
  /**
   * Retrieves the S/MIME message header's entries.
   *
   * @return S/MIME message header's entries in the form of
	* a key/value pair for each entry.
   */
  public Hashtable getHeaderHashTable() {
    if (debug != null) {
      debug.entry(16384L, className, "getHeaderHashTable");
      debug.exit(16384L, className, "getHeaderHashTable", htable);
    }

    // The table itself is returned, not a copy, so changes by a caller are seen by this instance.
    return htable;
  }

  /**
   * Retrieves the S/MIME message's ContentInfo or Certification Request
   * message as a byte array.
   *
   * @return ContentInfo or Certification Request part of S/MIME message 
   *         as a byte array.
   */
  public byte[] getMessage() {
    if (debug != null)
      debug.entry(16384L, className, "getMessage");

    if (message == null) {
      if (debug != null)
	debug.exit(16384L, className, "getMessage_1", null);
      return null;
    }

    if (debug != null)
      debug.exit(16384L, className, "getMessage_2", message.clone());

    // Holds the first part between the delimiters, without its trailing CRLF; null when the body
    // has no boundary or the part is empty.
    return message.clone();
  }

  /**
   * parse S/MIME message.
   *
   * @param messageBytes S/MIME message byte array.
   * @exception IOException if error occurs during parsing of message.
   */
  private void parse(byte messageBytes[]) 
    throws IOException {

    if (debug != null)
      debug.entry(8192L, className, "parse", messageBytes);

    // A null array is rejected here; an empty array parses to an empty header and no body.
    if (messageBytes == null) {
      if (debug != null)
	debug.text(8192L, className, "parse", "message not specified.");

      throw new IOException("message not specified.");
    }

    parseHeader(messageBytes);
    if (debug != null)
      debug.exit(8192L, className, "parse");
  }

  /**
   * Parses the supplied byte array for the body contents and sets the body values.
   *
   * @param bodyBytes Supplied content portion of the message.
   * @exception IOException if error occurs during parsing of message.
   */
  private void parseBody(byte bodyBytes[]) 
    throws IOException {

    if (debug != null)
      debug.entry(8192L, className, "parseBody", bodyBytes);
	
    // The body is stored before it is split into parts, so getBody returns it whole.
    body = bodyBytes;
    parseMessage(bodyBytes);
    if (debug != null)
      debug.exit(8192L, className, "parseBody");

  }

  /**
   * Parses the supplied reader for body bytes and sets the body value.
   *
   * @param in reader over the S/MIME message.
   * @param boundary Line that ends the body section, or null to stop at
   *                 an empty line or a single ".".
   * @exception IOException if error occurs during parsing of message.
   */
  private void parseBodyBytes(BufferedReader in, String boundary) 
  throws IOException {
    
    String line = null;
    boolean eof = false; // end of section

    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    if (debug != null)
      debug.entry(8192L, className, "parseBodyBytes", in, boundary);
	
    while ((line = in.readLine()) != null) {
      // With a boundary, only a line equal to it ends the section; without one, the first empty
      // line or a lone "." ends it, so later lines are not read.
      eof = (boundary != null) ? line.equals(boundary) : line.equals("") || line.equals(".");
      if (eof) 
	break;

      try {
	// Every line is rewritten with CRLF, whatever line ending readLine accepted, and a CRLF is
	// added after the last line too.
	outstream.write(line.getBytes("8859_1"));
      }
      catch (UnsupportedEncodingException ex) {
	if (debug != null)
	  debug.exception(8192L, className, "parseBodyBytes", ex);

	outstream.write(line.getBytes());
      }

      outstream.write(crlfbytes);
    }

    if (boundary != null){
      // The section has its own MIME header, so it is parsed as a nested message and its own
      // Content-Transfer-Encoding is used. Only the nested ContentInfo bytes are taken; if that
      // part holds a CertificationRequest, both fields here stay null. The nested parse throws if
      // its base64 body is neither type.
      SMIMEMessage smime = new SMIMEMessage(outstream.toByteArray(), provider);
      String encoding = smime.getContentTransferEncoding();
      setBodyBytes(smime.getContentInfoBytes(), encoding);
    } 
    else
      setBodyBytes(outstream.toByteArray());

    if (debug != null)
      debug.exit(8192L, className, "parseBodyBytes");
  }

  /**
   * Parses the supplied byte array for the header contents and sets the header value.
   *
   * @param headerBytes Supplied header portion of the message.
   * @exception IOException if error occurs during parsing of message.
   */
  private void parseHeader(byte headerBytes[]) 
    throws IOException {

    if (debug != null)
      debug.entry(8192L, className, "parseHeader", headerBytes);

    if (headerBytes == null) {
      this.header = null;
      if (debug != null)
	debug.exit(8192L, className, "parseHeader_1");
		
      return;
    }
	
    htable = new Hashtable();
    String line = null;
    String messageString = null;
    try {
      messageString = new String(headerBytes, "8859_1");
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(8192L, className, "parseHeader", ex);

      messageString = new String(headerBytes);
    }
    StringReader sr =
      new StringReader(messageString);
    BufferedReader in =
      new BufferedReader(sr);
	
    boolean eofHeader = false;
    boolean hasBody = false;
    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    String lastToken = null;
    while ((line = in.readLine()) != null) {
      // The first empty line ends the header. If none is found, body stays null and no content is
      // parsed.
      eofHeader = line.equals("");
      if (eofHeader) {
	hasBody = true;
	break;
      }

      try {
	outstream.write(line.getBytes("8859_1"));
      }
      catch (UnsupportedEncodingException ex) {
	if (debug != null)
	  debug.exception(8192L, className, "parseHeader", ex);

	outstream.write(line.getBytes());
      }

      outstream.write(crlfbytes);

      // check if line is beginning of entry or a continuation of 
      // an entry.
      if (line.charAt(0) == '\t' || line.charAt(0) == ' ') {                         
	if (lastToken != null) {
	  String currValue = (String) htable.get(lastToken);
	  String newValue = currValue + crlf + line;
	  htable.put(lastToken, newValue);
	}
	else {
	  if (debug != null)
	    debug.text(8192L, className, "parseHeader", 
		       "Header line extends an invalid S/MIME tag.");
	  throw new IOException("Header line extends an invalid S/MIME tag.");
	}
      }
      else {                         // is pair for htable
	int index = line.indexOf(":");
	// A line with no colon stays in the header bytes but adds no table entry. A repeated field
	// name replaces the earlier value.
	if (index > -1) {
	  String token = line.substring(0, index);
	  String value = line.substring(index+1, line.length());
	  htable.put(token, value);

	  // remembered so that continuation lines extend this entry
	  lastToken = token;
	}
      }	

    }

    // The header bytes hold every header line with CRLF endings but not the blank separator line.
    header = outstream.toByteArray();

    // read the body
    if (hasBody) {
      outstream = new ByteArrayOutputStream();
      while ((line = in.readLine()) != null) {
	try {
	  outstream.write(line.getBytes("8859_1"));
	}
	catch (UnsupportedEncodingException ex) {
	  if (debug != null)
	    debug.exception(8192L, className, "parseHeader", ex);

	  outstream.write(line.getBytes());
	}

	outstream.write(crlfbytes);
      }

      parseBody(outstream.toByteArray());
    }

    if (debug != null)
      debug.exit(8192L, className, "parseHeader_2");
  }
	
  /**
   * Parses the supplied byte array for the content e.g. ContentInfo
   * or Certification Request.
   *
   * @param messageBytes Supplied content portion of the message.
   * @exception IOException if error occurs during parsing of message.
   */
  private void parseMessage(byte messageBytes[]) 
    throws IOException {

    if (debug != null)
      debug.entry(8192L, className, "parseMessage", messageBytes);

    message = null;
    contentInfoBytes = null;
    certRequestBytes = null;

    if (messageBytes == null) {
      if (debug != null)
	debug.exit(8192L, className, "parseMessage_1");

      return;
    }
	
    String line = null;
    String messageString = null;
    try {
      messageString = new String(messageBytes, "8859_1");
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(8192L, className, "parseMessage", ex);

      messageString = new String(messageBytes);
    }
    StringReader sr =
      new StringReader(messageString);
    BufferedReader in =
      new BufferedReader(sr);

	
    // The boundary comes from the Content-Type of this message's header table, which parseHeader
    // must have filled before the body is parsed.
    String boundary = getBoundary();
    if (boundary == null) {
      // With no boundary the whole body is one section, classified using this message's own
      // Content-Transfer-Encoding.
      parseBodyBytes(in, boundary);
      if (debug != null)
	debug.exit(8192L, className, "parseMessage_2");

      return;
    }

    // Delimiter lines in the body are the boundary with "--" prepended; the close delimiter adds
    // "--" at the end as well.
    String boundary1 = "--" + boundary;
    String boundary2 = boundary1 + "--";

    boolean inBody = false; // after finding boundary and before 2nd boundary
    boolean ignoreText = true; // ignore text before the first boundary
    boolean eofBoundary = false; // the 2nd boundary found

    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    ByteArrayOutputStream pre_outstream = new ByteArrayOutputStream();

    while ((line = in.readLine()) != null) {
      // The first delimiter opens the first part; the next equal delimiter closes it, and the
      // remaining lines are left in the reader for the second part.
      if (line.equals(boundary1) && ignoreText) {
	ignoreText = false;
	inBody = true;
      }
      else if (line.equals(boundary1)) {
	eofBoundary = true;
	break;
      }
      else if (line.equals("") && !inBody) {
	continue;
      }
      else if (inBody) { // body of Content-Type
	try {
	  outstream.write(line.getBytes("8859_1"));
	}
	catch (UnsupportedEncodingException ex) {
	  if (debug != null)
	    debug.exception(8192L, className, "parseMessage", ex);

	  outstream.write(line.getBytes());
	}

	outstream.write(crlfbytes);
      }
      else { // text portion before the first boundary
	// A lone "." before the first delimiter ends all reading.
	if (line.equals(".")) 
	  break;

	try {
	  pre_outstream.write(line.getBytes("8859_1"));
	}
	catch (UnsupportedEncodingException ex) {
	  if (debug != null)
	    debug.exception(8192L, className, "parseMessage", ex);

	  pre_outstream.write(line.getBytes());
	}

	pre_outstream.write(crlfbytes);
      }
    }

    // set message bytes and also get actual message bytes if it
    // is specified as either CertificationRequest or ContentInfo,
    // depending on type of S/MIME message.
    byte bytes[] = outstream.toByteArray();
    // An empty first part means no delimiter was found, so the preamble text, if any, is
    // classified as the body instead.
    boolean emptyBody = (bytes == null || bytes.length == 0);
    if (emptyBody) {
      message = null;
      if (boundary != null) {
	byte pre_bytes[] = pre_outstream.toByteArray();
	if (pre_bytes != null || pre_bytes.length > 0)
	  setBodyBytes(pre_bytes);          // set text portion
      }
    }
    else {
      // Drops the CRLF written after the last line of the first part. Example: a part of one line
      // "abc" is written as 5 bytes and message becomes the 3 bytes "abc".
      byte b[] = new byte[bytes.length - 2];
      System.arraycopy(bytes, 0, b, 0, b.length);
      message = b;

      // parse rest of body 
      if (eofBoundary) {
	// The second part runs up to the close delimiter and is parsed as its own nested message.
	parseBodyBytes(in, boundary2);
      }
    }
	
    if (debug != null)
      debug.exit(8192L, className, 
		 (emptyBody) ? "parseMessage_3" : "parseMessage_4");
  }
	
  /**
   * Sets the S/MIME message body.
   *
   * @param body S/MIME message body string.
   * @exception IOException if error occurs.
   */
  private void setBody(String body) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setBody", body);

    try {
      setBody(body.getBytes("8859_1"));
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(8192L, className, "setBody", ex);

      setBody(body.getBytes());
    }

    if (debug != null)
      debug.exit(8192L, className, "setBody");
  }
	
  /**
   * Sets the S/MIME message body.
   *
   * @param body S/MIME message body byte array.
   * @exception IOException if error occurs.
   */
  private void setBody(byte body[]) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setBody", body);

    parseBody(body);
    if (debug != null)
      debug.exit(8192L, className, "setBody");
  }
	
  /**
   * Sets the S/MIME message body.
   *
   * @param body S/MIME message body.
   * @exception IOException if error occurs.
   */
  private void setBodyBytes(byte body[]) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setBodyBytes", body);

    setBodyBytes(body, getContentTransferEncoding());
  }

  /**
   * Sets the S/MIME message body.
   *
   * @param body S/MIME message body.
   * @param encoding Content-Transfer-Encoding value.
   * @exception IOException if error occurs.
   */
  private void setBodyBytes(byte body[], String encoding)
    throws IOException {

    if (debug != null)
      debug.entry(8192L, className, "setBodyBytes", body, encoding);
	
    // Cleared first so values from an earlier parse never survive a body of another type.
    contentInfoBytes = null;
    certRequestBytes = null;
	
    // if zero length body then nothing to be done!
    if (body == null || body.length == 0) {
      if (debug != null)
	debug.exit(8192L, className, "setBodyBytes_1");
	
      return;  
    }

    // Only a base64 body is classified; with any other or no encoding both fields stay null.
    if (encoding != null && encoding.equalsIgnoreCase(BASE64)) {
      CharacterDecoder dec = new BASE64Decoder();
      byte buffer[] = null;
      try {
	buffer = dec.decodeBuffer(new String(body, "8859_1"));
      }
      catch (UnsupportedEncodingException ex) {
	if (debug != null)
	  debug.exception(8192L, className, "setBodyBytes", ex);

	buffer = dec.decodeBuffer(new String(body));
      }

      // ContentInfo is tried first, then CertificationRequest. The stored bytes are still base64;
      // the decoded buffer is only used to test the type, and the getters decode again on each
      // call.
      try {
	ContentInfo contentInfo = new ContentInfo(buffer, provider);
	contentInfoBytes = body;
      }
      catch (Exception ex) {
	if (debug != null)
	  debug.exception(8192L, className, "setBodyBytes", ex);

	try {
	  CertificationRequest certRequest = new CertificationRequest(buffer, provider);
	  certRequestBytes = body;
	}
	catch (Exception ex1) {
	  if (debug != null)
	    debug.exception(8192L, className, "setBodyBytes", ex1);

	  // A base64 body that is neither type makes the whole construction fail.
	  throw new IOException("Body byte array is not a ContentInfo or CertificationRequest object.");
	}
      }

      if (debug != null)
	debug.exit(8192L, className, "setBodyBytes_3");

      return;
    }

    if (debug != null)
      debug.exit(8192L, className, "setBodyBytes_2");
  }
	
  /**
   * Sets the S/MIME message header.
   *
   * @param header S/MIME message header string.
   * @exception IOException if error occurs.
   */
  private void setHeader(String header) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setHeader", header);

    try {
      setHeader(header.getBytes("8859_1"));
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(8192L, className, "setHeader", ex);

      setHeader(header.getBytes());
    }

    if (debug != null)
      debug.exit(8192L, className, "setHeader");
  }
	
  /**
   * Sets the S/MIME message header.
   *
   * @param header S/MIME message header byte array.
   * @exception IOException if error occurs.
   */
  private void setHeader(byte header[]) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setHeader", header);

    parseHeader(header);
    if (debug != null)
      debug.exit(8192L, className, "setHeader");
  }

  /**
   * Sets the S/MIME message.
   *
   * @param message S/MIME message string.
   * @exception IOException if error occurs.
   */
  private void setMessage(String message) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setMessage", message);

    if (message == null) {
      if (debug != null)
	debug.text(8192L, className, "setMessage", "message not specified.");

      throw new IOException("message not specified.");
    }

    try {
      parse(message.getBytes("8859_1"));
    }
    catch (UnsupportedEncodingException ex) {
      if (debug != null)
	debug.exception(8192L, className, "setMessage", ex);

      parse(message.getBytes());
    }

    if (debug != null)
      debug.exit(8192L, className, "setMessage");
  }
	
  /**
   * Sets the S/MIME message.
   *
   * @param message S/MIME message byte array.
   * @exception IOException if error occurs.
   */
  private void setMessage(byte message[]) throws IOException {
    if (debug != null)
      debug.entry(8192L, className, "setMessage", message);

    if (message == null) {
      if (debug != null)
	debug.text(8192L, className, "setMessage", "message not specified.");

      throw new IOException("message not specified.");
    }

    parse(message);
    if (debug != null)
      debug.exit(8192L, className, "setMessage");
  }
	
  /**
   * Returns a string of information about the S/MIME message.
   *
   * @return a string of information about the S/MIME message.
   */
  public String toString() {
    String chain = "SMIMEMessage:" + crlf;

    if (debug != null)
      debug.entry(16384L, className, "toString");

    if (header == null)
      chain += "\tNo header information" + crlf;
    else {
      try {
	chain += new String(header, "8859_1");
      }
      catch (UnsupportedEncodingException ex) {
	if (debug != null)
	  debug.exception(16384L, className, "toString", ex);

	chain += new String(header);
      }
    }

    // The header already ends with CRLF, so this adds the blank line that separates header and
    // body.
    chain += crlf;                 // blank line between header and body

    if (body == null)
      chain += "\tNo body information" + crlf;
    else {
      try {
	chain += new String(body, "8859_1");
      }
      catch (UnsupportedEncodingException ex) {
	if (debug != null)
	  debug.exception(16384L, className, "toString", ex);

	chain += new String(body);
      }
    }
	
    chain += crlf;
	
    if (debug != null)
      debug.exit(16384L, className, "toString", chain);

    return chain;
  }
}

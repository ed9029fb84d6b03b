package com.ibm.security.tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * The dumpASN1OidList.class implements an object class to read an OID definition
 * file, and store the values in an object array.  The file contains
 * definitions of known ASN.1 OID values.  This object can be used to quickly
 * search this array by specifying a byte array containing the OID to be looked
 * up, and the class will return any stored descriptions for that OID.
 *
 * If the file cannot be found, an IOException will be thrown.
 */
public final class dumpASN1OidList
{
  /**
   * Holds dumpASN1OidListItem entries in file order. An entry is added only once it has a
   * description.
   */
  public ArrayList listOfOids;		/* Array list of oid objects	*/

  /* 
   * Constructor to read the dumpasn1.cfg file and post process it into an 
   * array.
   *
   * Arguments:
   *	None
   *
   * Returns:
   *	This object
   */
  public dumpASN1OidList() throws IOException
    {
    URL cfgURL;				/* URL for the cfg file		*/
    dumpASN1OidListItem oidItem = null;	/* Oid being processed		*/
    InputStream cfgStream;		/* Input stream representing URL*/
    InputStreamReader isr;		/* Input stream reader		*/
    LineNumberReader lnr;		/* Line number reader		*/
    String cfgFile = "http://oids.example/JavaSecurity/PKCS/current/tools/dumpasn1.cfg"; 
    String line;			/* Line to process		*/
    String Symbol   = "OID = ";		/* attribute tag on cfg file 	*/
    String Desc     = "Description = ";	/* attribute tag on cfg file 	*/
    String Comment  = "Comment = ";	/* attribute tag on cfg file 	*/
    String Warning  = "Warning";	/* attribute tag on cfg file 	*/

    listOfOids = new ArrayList();
    // A malformed URL string fails here. Read errors other than a missing resource pass to the
    // caller unchanged.
    cfgURL = new URL ( cfgFile );
    try
      {
      cfgStream = cfgURL.openStream();
      }
    catch ( FileNotFoundException e )
      {
      // The message is printed and also carried in the thrown exception.
      dumpASN1.ps.print( "Error: OID definition file " + cfgFile + " not found. ");
      throw new IOException ( "Error: OID definition file " + cfgFile + " not found. ");
      }
    isr = new InputStreamReader ( cfgStream );
    lnr = new LineNumberReader( isr );
    /*
     * Read the first line of the cfg file
     */
    line = lnr.readLine();

    /*
     * process the remaining lines
     */
    while ( line != null )
      {
      // Trimming lets indented tags match and turns whitespace-only lines into empty ones, which
      // are skipped.
      line = line.trim();

      /*
       * check for comments
       */
      if (  ( line.length() != 0 ) &&					// Comment ?
            ( line.startsWith("#") == false ) )
        {
        /*
         * New Oid symbol?  If yes, put it on the list before starting 
         * new one
         */
        if ( ( line.length() >= Symbol.length() ) &&
             ( Symbol.compareToIgnoreCase(
                 line.substring(0, Symbol.length() ) ) == 0 ) )
          {
          // An item is closed only when the next OID line arrives. The reported line number is the
          // one just before that OID line.
          if ( oidItem != null )
            {
            /* No description ? -- Then something went wrong!
             */
            if ( oidItem.description != null )
              listOfOids.add ( oidItem );
            else
              throw new IOException ( 
                "\nOID ending on config file line "
                + ( lnr.getLineNumber() - 1 ) + 
                " has no description attribute." );
            }
          oidItem = new dumpASN1OidListItem( line.substring( Symbol.length() ) );
          }

        /*
         * New OID Comment?
         */
        else if ( ( line.length() >= Comment.length()  ) &&
                  ( Comment.compareToIgnoreCase(
                      line.substring(0, Comment.length() ) ) == 0 ) )
          {
          // Comment, Description and Warning lines are only valid after an OID line, because they
          // update the current oidItem.
          if ( oidItem.comment != null )
            throw new IOException ( 
              "\nDuplicate OID comment in config file line "
              + lnr.getLineNumber() );

          oidItem.addComment ( line.substring( Comment.length() ) );
          }
        
        /*
         * New OID Description?
         */
        else if ( ( line.length() >= Desc.length()  ) &&
                  ( Desc.compareToIgnoreCase(
                       line.substring(0, Desc.length() ) ) == 0 ) )
          {
          if ( oidItem.description != null )
            throw new IOException ( 
              "\nDuplicate OID description in config file line "
              + lnr.getLineNumber() );

          oidItem.addDesc ( line.substring( Desc.length() ) );
          }
        
        /*
         * New OID Warning?
         */
        else if ( ( line.length() >= Warning.length() ) &&
                  ( Warning.compareToIgnoreCase(
                       line.substring(0, Warning.length() ) ) == 0 ) )
          {
          if ( oidItem.warning == true )
            throw new IOException ( 
              "\nDuplicate OID warning in config file line "
              + lnr.getLineNumber() );

          oidItem.addWarning();
          }
        }
      line = lnr.readLine();
      }
    lnr.close();

    /*
     * Put the last OID on the list
     */
    if ( ( oidItem != null ) && ( oidItem.description != null ) )
      listOfOids.add ( oidItem );
    } /* end of Constructor */


  /*
   * Method to search through the OID List we might have in memory, and
   * either return an oidItem object, or null.
   *
   * Arguments:
   *	A:  byte array containing the OID to look up.
   *	B:  Integer length of the oid in the byte array to look up
   *
   * Returns:
   *	Object containing the description(s) of the OID, or
   *    null if the specified OID wasn't found in the OID file.
   */
  public dumpASN1OidListItem getOIDinfo ( byte[] oidArray, int oidLen )
  {
    String oidHex = "";
    // Only the first oidLen bytes are used, joined by single spaces. For example, three bytes give
    // three hex tokens with two spaces between them.
    for ( int i=0; i < oidLen; i++ )
      {
      if ( i != 0 )
        oidHex = oidHex + " ";
      oidHex = oidHex + dumpASN1Atom.hexDigit( oidArray[i] );
      }
    for ( int i=0; i < listOfOids.size(); i++ )
      {
      dumpASN1OidListItem oidItemPtr = (dumpASN1OidListItem)listOfOids.get(i);
      // The first six characters of oidString are skipped and the rest must match exactly,
      // including case and spacing. The scan is linear, so only the first of any duplicate entries
      // is ever returned.
      if ( oidItemPtr.oidString.substring(6).equals(oidHex) )
        return oidItemPtr;
      }

    return null;
  }  /* end of getOIDinfo		*/
  
}  /* end of dumpASN1OidList 	*/

package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * Represents the CRL Distribution Points Extension.
 * </p>
 * 
 */
public final class CRLDistributionPointsExtension extends Extension implements CertAttrSet
{
  public static final String IDENT = "x509.info.extensions.CRLDistributionPoints";
  public static final String NAME = "CRLDistributionPoints";
  // Attribute name
  public static final String DISTRIBUTION_PTS = "distribution_pts";

  /**
   * Holds the decoded points, kept in step with extensionValue: encodeThis rebuilds the bytes from
   * this array, and decodeThis rebuilds this array from the bytes. A null array stands for "no
   * points", and its encoded value is then null too.
   */
  private DistributionPoint[] dPoints = null;

  /**
   * May be null; every trace call checks for that first, so tracing never changes the results.
   */
  private static Debug debug = Debug.getInstance("ibmpkcs");
  private static String className = "com.ibm.security.x509.CRLDistributionPointsExtension";

  /**
   * Create a CRL Distribution Points Extension from the extension value supplied in a DER input stream.
   * 
   * @param derVal
   *            The DER value containing the extension.
   * 
   * @exception IOException
   *                If the extension value can't be decoded.
   */
  public CRLDistributionPointsExtension(DerValue derVal) throws IOException
  {
    super( derVal );
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "CRLDistributionPointsExtension",
                   derVal );
    // decodeThis parses extensionValue, so it can only run after the superclass constructor has
    // set it.
    decodeThis();
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "CRLDistributionPointsExtension" );
  }

  /**
   * Create the extension from an encoded value.
   * 
   * @param critical
   *            <code>true</code> if extension is to be critical.
   * @param value
   *            Array of bytes containing the DER encoded extension value.
   * 
   * @exception IOException
   *                If the value is not a byte array or can't be decoded.
   */
  public CRLDistributionPointsExtension(Boolean critical, Object value) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "CRLDistributionPointsExtension",
                   critical,
                   value );
    this.extensionId = PKIXExtensions.CRLDistributionPoints_Id;
    // A null Boolean throws NullPointerException here.
    this.critical = critical.booleanValue();

    // instanceof is false for null, so a null value is rejected with this IOException as well.
    if( !(value instanceof byte[]) )
    {
      if( debug != null )
        debug.text( 16384L,
                    className,
                    "CRLDistributionPointsExtension",
                    "Illegal argument type" );
      throw new IOException( "Illegal argument type" );
    }

    byte[] extValue = (byte[])value;
    // The bytes are copied so that later changes to the caller's array cannot alter the stored
    // value or the decoded points.
    int len = extValue.length;
    byte[] tmp = new byte[len];

    System.arraycopy( extValue, 0, tmp, 0, len );

    this.extensionValue = tmp;
    decodeThis();
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "CRLDistributionPointsExtension" );
  }

  /**
   * Create the CRLDistributionPointsExtension object from the passed encoded Attribute.
   * 
   * @param critical
   *            true if the extension is to be treated as critical.
   * @param extValue
   *            Array of bytes containing the DER encoded CRL Distribution Points Extension.
   * 
   * @exception IOException
   *                on error.
   */
  public CRLDistributionPointsExtension(boolean critical, byte[] extValue) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "CRLDistributionPointsExtension",
                   new Boolean( critical ),
                   extValue );
    this.extensionId = PKIXExtensions.CRLDistributionPoints_Id;
    this.critical = critical;

    // A null array throws NullPointerException here, before any decoding.
    this.extensionValue = new byte[extValue.length];
    System.arraycopy( extValue, 0, this.extensionValue, 0, extValue.length );

    decodeThis();
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "CRLDistributionPointsExtension" );
  }

  /**
   * Create the extension.
   * 
   * @param critical
   *            <code>true</code> if extension is to be critical.
   * @param points
   *            Array of DistributionPoint objects.
   * 
   * @exception IOException
   *                If the extension value cannot be encoded.
   */
  public CRLDistributionPointsExtension(boolean critical, DistributionPoint[] points) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "CRLDistributionPointsExtension",
                   new Boolean( critical ),
                   points );
    this.extensionId = PKIXExtensions.CRLDistributionPoints_Id;
    this.critical = critical;
    // clone copies only the array, so the DistributionPoint objects stay shared with the caller. A
    // null array throws NullPointerException, and an empty array leaves extensionValue null.
    this.dPoints = points.clone();
    encodeThis();
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "CRLDistributionPointsExtension" );
  }

  /**
   * Copies the extension data from DER input stream.
   * 
   * @param stream
   *            DER input stream for extension data.
   * 
   * @exception IOException
   *                If called directly.
   */
  public void decode(InputStream stream) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "decode",
                   stream );
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "decode",
                  "Method not to be called directly." );
    // Always throws, because the extension is decoded from its encoded value in the constructors
    // instead.
    throw new IOException( "Method not to be called directly." );
  }

  /**
   * Decodes the extension value into the distribution points.
   * 
   * @exception IOException
   *                If the data cannot be parsed.
   */
  private void decodeThis() throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "decodeThis" );

    // The whole value must be a single DER SEQUENCE. Each element is then split out and parsed on
    // its own.
    DerValue val = new DerValue( this.extensionValue );

    // The CRLDistributionPoints are in a Sequence
    if( val.getTag() != DerValue.tag_Sequence )
    {
      if( debug != null )
        debug.text( 16384L,
                    className,
                    "decodeThis",
                    "CRLDistributionPointsExtension parsing error: not a SEQUENCE." );
      throw new IOException( "CRLDistributionPointsExtension parsing error: not a SEQUENCE." );
    }
    // An empty SEQUENCE is rejected here, so a successful decode always yields at least one point.
    // This matches encodeThis, which never writes an empty SEQUENCE.
    if( val.getData().available() == 0 )
    {
      if( debug != null )
        debug.text( 16384L,
                    className,
                    "decodeThis",
                    "No data available in DER encoded value." );
      throw new IOException( "No data available in DER encoded value." );
    }
    Vector list = new Vector();
    while( val.getData() != null && val.getData().available() != 0 )
    {
      // Each element is handed to DistributionPoint as its complete DER encoding, tag and length
      // included.
      DerValue pt = val.getData().getDerValue();
      DistributionPoint dp = new DistributionPoint( pt.toByteArray() );
      list.add( dp );
    }

    // Guard against empty sequence
    if( list.size() > 0 )
    {
      // The points are stored only when at least one was parsed; otherwise the previous array is
      // kept.
      this.dPoints = new DistributionPoint[list.size()];
      for( int i = 0; i < list.size(); i++ )
        this.dPoints[i] = (DistributionPoint)list.elementAt( i );
    }
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "decodeThis" );
  }

  /**
   * Delete the attribute value.
   * 
   * @param name
   *            The name of the attribute to delete.
   * 
   * @exception IOException
   *                If an error occurs.
   */
  public void delete(String name) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "delete",
                   name );
    if( name.equalsIgnoreCase( DISTRIBUTION_PTS ) )
    {
      this.dPoints = null;
      // Clearing the points also nulls the encoded value, so a later encode rebuilds it with
      // criticality set to false.
      encodeThis();
      if( debug != null )
        debug.exit( 16384L,
                    className,
                    "delete" );
      return;
    }
    if( debug != null )
      debug.text( 16384L,
                  className,
                  "delete",
                  "Attribute name not recognized by CertAttrSet:CRLDistributionPoints." );
    throw new IOException( "Attribute name not recognized by CertAttrSet:CRLDistributionPoints." );
  }

  /**
   * Write the extension to the DerOutputStream.
   * 
   * @param out
   *            Output stream for DER data.
   * 
   * @exception IOException
   *                on error.
   */
  public void encode(OutputStream out) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "encode",
                   out );

    DerOutputStream tmp = new DerOutputStream();

    // A null value means the points were cleared, or never encoded. Here the id is reset,
    // criticality is forced to false, and the value is rebuilt from dPoints, so a critical flag
    // set earlier is lost at this point.
    if( this.extensionValue == null )
    {
      this.extensionId = PKIXExtensions.CRLDistributionPoints_Id;
      this.critical = false;
      encodeThis();
    }
    super.encode( tmp );
    out.write( tmp.toByteArray() );

    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "encode" );
  }

  /**
   * Encode the extension value.
   * 
   * @exception IOException
   *                If the extension value cannot be encoded.
   */
  private void encodeThis() throws IOException
  {
    if( debug != null )
      debug.entry( 8192L,
                   className,
                   "encodeThis" );
    // With no points, the value becomes null rather than an empty SEQUENCE. That keeps the result
    // decodable, because decodeThis refuses an empty one.
    if( this.dPoints == null || this.dPoints.length == 0 )
    {
      this.extensionValue = null;
      if( debug != null )
        debug.exit( 8192L,
                    className,
                    "encodeThis_1" );
      return;
    }
    DerOutputStream tmp = new DerOutputStream();
    DerOutputStream pts = new DerOutputStream();

    // Encode each DistributionPoint
    for( int i = 0; i < this.dPoints.length; i++ )
      this.dPoints[i].encode( pts );
    // Wrap all this up in a sequence
    tmp.write( DerValue.tag_Sequence, pts );
    // The value is one SEQUENCE of the encoded points in array order. For example, two points
    // encoding to 10 and 12 bytes give 0x30 0x16 and then those 22 bytes, 24 bytes in all.
    this.extensionValue = tmp.toByteArray();
    if( debug != null )
      debug.exit( 8192L,
                  className,
                  "encodeThis_2" );
  }

  /**
   * Gets the attribute value.
   * 
   * @param name
   *            The name of the attribute to get.
   * 
   * @exception IOException
   *                If an error occurs.
   */
  public Object get(String name) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "get",
                   name );
    if( name.equalsIgnoreCase( DISTRIBUTION_PTS ) )
    {
      if( dPoints != null )
      {
        if( debug != null )
          debug.exit( 16384L,
                      className,
                      "get_1",
                      dPoints.clone() );
        // The clone is shallow: the caller gets a new array but the same DistributionPoint
        // objects.
        return dPoints.clone();
      }
      else
      {
        if( debug != null )
          debug.exit( 16384L,
                      className,
                      "get_2",
                      null );
        return null;
      }
    }
    if( debug != null )
      debug.text( 16384L,
                  className,
                  "get",
                  "Attribute name not recognized by CertAttrSet:CRLDistributionPointsExtension." );
    throw new IOException( "Attribute name not recognized by CertAttrSet:CRLDistributionPointsExtension." );
  }

  /**
   * Return an array of DistributionPoint objects that this extension contains.
   */
  public DistributionPoint[] getDistributionPoints()
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "getDistributionPoints" );
    try
    {
      // Decodes lazily when the points are missing but encoded bytes exist. If both are missing,
      // null is returned.
      if( this.dPoints == null || this.dPoints.length == 0 )
      {
        if( this.extensionValue == null || this.extensionValue.length == 0 )
        {
          if( debug != null )
            debug.exit( 16384L,
                        className,
                        "getDistributionPoints_1",
                        null );
          return null;
        }
        else
        {
          decodeThis();
        }
      }
      // Returns a deep copy: each point is encoded and parsed again, so callers never hold the
      // objects stored here. get returns only a shallow clone.
      DistributionPoint[] tmp = new DistributionPoint[this.dPoints.length];
      // Return a deep copy
      for( int i = 0; i < this.dPoints.length; i++ )
      {
        // Encode the distributionPoint and create a new DistributionPoint.
        ByteArrayOutputStream dpos = new DerOutputStream();
        this.dPoints[i].encode( dpos );
        DerValue dval = new DerValue( dpos.toByteArray() );
        tmp[i] = new DistributionPoint( dval.toByteArray() );
      }
      if( debug != null )
        debug.exit( 16384L,
                    className,
                    "getDistributionPoints_3",
                    tmp );
      return tmp;
    } catch( IOException e )
    {
      if( debug != null )
      {
        debug.exception( 16384L,
                         className,
                         "getDistributionPoints",
                         e );
        debug.exit( 16384L,
                    className,
                    "getDistributionPoints_2",
                    null );
      }
      // A decode or encode failure also yields null, which callers cannot tell apart from an
      // extension with no points.
      return null;
    }
  }

  /**
   * Return an enumeration of names of attributes existing within this attribute.
   */
  public Enumeration getElements()
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "getElements" );

    AttributeNameEnumeration elements = new AttributeNameEnumeration();
    elements.addElement( DISTRIBUTION_PTS );

    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "getElements",
                  elements.elements() );
    return (elements.elements());
  }

  /**
   * Get the Extension value.
   */
  public byte[] getExtensionValue()
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "getExtensionValue" );

    // If the value is missing but points exist, it is encoded again from them. Encoding failures
    // return null rather than throwing.
    if( this.extensionValue == null || this.extensionValue.length == 0 )
    {
      if( this.dPoints == null || this.dPoints.length == 0 )
      {
        if( debug != null )
          debug.exit( 16384L,
                      className,
                      "getExtensionValue_1",
                      null );
        return null;
      }
      try
      {
        encodeThis();
      } catch( IOException e )
      {
        if( debug != null )
        {
          debug.exception( 16384L,
                           className,
                           "getExtensionValue",
                           e );
          debug.exit( 16384L,
                      className,
                      "getExtensionValue_2",
                      null );
        }
        return null;
      }
    }
    int len = extensionValue.length;
    // Returns a copy, so callers cannot change the stored encoding.
    byte[] ext = new byte[len];
    System.arraycopy( this.extensionValue, 0, ext, 0, len );

    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "getExtensionValue_3",
                  ext );
    return ext;
  }

  /**
   * Return the name of this attribute.
   */
  public String getName()
  {
    if( debug != null )
    {
      debug.entry( 16384L,
                   className,
                   "getName" );
      debug.exit( 16384L,
                  className,
                  "getName",
                  NAME );
    }
    return NAME;
  }

  /**
   * Set the attribute value.
   * 
   * @param name
   *            The name of the attribute to set.
   * @param obj
   *            The value to set.
   * 
   * @exception IOException
   *                If an error occurs.
   */
  public void set(String name, Object obj) throws IOException
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "set",
                   name,
                   obj );

    if( name.equalsIgnoreCase( DISTRIBUTION_PTS ) )
    {
      if( !(obj instanceof DistributionPoint[]) )
      {
        if( debug != null )
          debug.text( 16384L,
                      className,
                      "set",
                      "Attribute value should be of type DistributionPoint[]." );
        throw new IOException( "Attribute value should be of type DistributionPoint[]." );
      }
      // Create a deep copy
      DistributionPoint[] tmp = (DistributionPoint[])obj;
      this.dPoints = new DistributionPoint[tmp.length];
      for( int i = 0; i < tmp.length; i++ )
      {
        // Encode the distributionPoint and create a new DistributionPoint.
        ByteArrayOutputStream dpos = new DerOutputStream();
        tmp[i].encode( dpos );
        this.dPoints[i] = new DistributionPoint( dpos.toByteArray() );
      }
      encodeThis();
      if( debug != null )
        debug.exit( 16384L,
                    className,
                    "set" );
      return;
    }
    if( debug != null )
      debug.text( 16384L,
                  className,
                  "set",
                  "Attribute name not recognized by CertAttrSet:CRLDistributionPoints." );
    throw new IOException( "Attribute name not recognized by CertAttrSet:CRLDistributionPoints." );
  }

  /**
   * Return a printable string of what this extension contains.
   */
  public String toString()
  {
    if( debug != null )
      debug.entry( 16384L,
                   className,
                   "toString" );
    String s = super.toString() + getName() + " [\r\n";

    // If nothing is decoded yet, decoding is tried here. Failures are only traced, and the output
    // then reports no points.
    if( this.dPoints == null )
    {
      try
      {
        decodeThis();
      } catch( Exception e )
      {
        if( debug != null )
          debug.exception( 16384L,
                           className,
                           "toString",
                           e );
      }
    }
    if( this.dPoints != null )
    {
      s += this.dPoints.length + " CRL Distribution Points:\r\n";
      for( int i = 0; i < this.dPoints.length; i++ )
        s += this.dPoints[i].toString();
    }
    else
      s += "No distribution points\r\n";

    s += "]\r\n";
    if( debug != null )
      debug.exit( 16384L,
                  className,
                  "toString",
                  s );
    return (s);
  }
}

/*
 * Holds one entry of an OID definition file: the OID hex text, set by the constructor, plus an
 * optional description, comment and warning flag, each filled in by its own setter as the matching
 * lines are read.
 */
package com.ibm.security.tools;

/**
 * The dumpASN1OidListItem.class holds one entry of the OID definition file
 * read by dumpASN1OidList: the OID as written on its "OID = " line, and the
 * description, comment and warning attributes that follow that line.
 */
public final class dumpASN1OidListItem
{
  /**
   * The text after "OID = ", stored as given, e.g. "06 03 55 04 03". The
   * first six characters are the tag and length bytes, which
   * dumpASN1OidList.getOIDinfo skips.
   */
  public String oidString;		/* hex bytes of the OID		*/
  public String description = null;	/* null until addDesc		*/
  public String comment = null;		/* null until addComment	*/
  public boolean warning = false;	/* true after addWarning	*/

  /*
   * Constructor to start an entry for one OID line of the cfg file.
   *
   * Arguments:
   *	A:  String of hex bytes following "OID = "
   *
   * Returns:
   *	This object
   */
  public dumpASN1OidListItem ( String oidString )
    {
    // The string is kept as passed, with no trimming or checking.
    this.oidString = oidString;
    }

  /*
   * Sets the text of the "Description = " line.
   */
  public void addDesc ( String description )
    {
    // A second call replaces the earlier text, so only the last description given for an entry is
    // kept.
    this.description = description;
    }

  /*
   * Sets the text of the "Comment = " line.
   */
  public void addComment ( String comment )
    {
    // As with addDesc, a later call overwrites the earlier comment.
    this.comment = comment;
    }

  /*
   * Marks the OID as one whose appearance counts as a warning.
   */
  public void addWarning ()
    {
    // Nothing here clears the flag once it is set.
    warning = true;
    }

}  /* end of dumpASN1OidListItem 	*/

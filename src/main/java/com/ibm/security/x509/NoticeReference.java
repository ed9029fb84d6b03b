package com.ibm.security.x509;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * This class identifies a notice. It contains the organization placing the notice and the notice number.
 * 
 *          noticeNumbers[] identify the notice number for this organization.
 */
public final class NoticeReference implements Cloneable {

    // debugging/logging facility
    private static Debug debug = Debug.getInstance("ibmpkcs");
    private static String className = "com.ibm.security.x509.NoticeReference";
    
    // the data elements of the Notice Reference Object
    private DisplayText    organization;
    private BigInteger   [] noticeNumbers;


    //--------------------------------------------------------------------------
    //================== Notice Reference Object (Constructor) =================
    //--------------------------------------------------------------------------
    /**
     * Constructor for the class.
     * 
     * @param      organization    the organization
     * @param      noticeNumbers   the notice numbers for this organization
     */
    public NoticeReference(DisplayText organization, BigInteger [] noticeNumbers) throws IOException {

        if (debug != null) debug.entry(16384L, className, "NoticeReference", organization, noticeNumbers);
        
        // Null arguments are rejected with IllegalArgumentException, not the declared IOException.
        if (organization == null) {
            if (debug != null) debug.text(16384L, className, "NoticeReference", "organization not specified");
            throw new IllegalArgumentException("organization not specified");
        }

        if (noticeNumbers == null) {
            if (debug != null) debug.text(16384L, className, "NoticeReference", "noticeNumbers not specified");
            throw new IllegalArgumentException("noticeNumbers not specified");
        }

        this.organization = organization;
        // The array is copied so later changes to the caller's array do not reach this object. A
        // shallow copy is enough because BigInteger is immutable.
        this.noticeNumbers = noticeNumbers.clone();
        
        if (debug != null) debug.exit(16384L, className, "NoticeReference");
    }


    //--------------------------------------------------------------------------
    //================== Notice Reference Object (Constructor) =================
    //--------------------------------------------------------------------------
    /**
     * Constructor for the class.
     * 
     * @param      encodedNoticeReference    the encoded NoticeReference object
     */
    public NoticeReference(byte [] encodedNoticeReference) throws IOException {

        if (debug != null) debug.entry(16384L, className, "NoticeReference", encodedNoticeReference);
        
        DerValue der = new DerInputStream(encodedNoticeReference).getDerValue();
        decode(der);
        
        if (debug != null) debug.exit(16384L, className, "NoticeReference");
    }


    //--------------------------------------------------------------------------
    //================== clone() ==================
    //--------------------------------------------------------------------------
    /**
     * Creates a copy of this notice reference by encoding and decoding it.
     * 
     * @return       the copy, or <code>null</code> if the copy could not be made.
     */
    public Object clone() {
        
        if (debug != null) debug.entry(16384L, className, "clone");
        
        // The copy is made by encoding and decoding, so it shares no DisplayText with this object.
        // Any failure returns null rather than throwing.
        try {
            ByteArrayOutputStream out = new DerOutputStream();
            encode(out);
            NoticeReference nr = new NoticeReference(out.toByteArray());
            if (debug != null) debug.exit(16384L, className, "clone_1", nr);
            return new NoticeReference(out.toByteArray());
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "clone", e);
                debug.exit(16384L, className, "clone_2", null);}
            return null;
        }        
    }    

  
    //--------------------------------------------------------------------------
    //================== decode(DerValue) ==================
    //--------------------------------------------------------------------------
    /**
     * @param      encoded    the encoded NoticeReference object
     */
    protected void decode(DerValue encoded) throws IOException {
     
        if (debug != null) debug.entry(16384L, className, "decode", encoded);
        
        // The outer element must be a SEQUENCE; anything else is rejected before any field is
        // read.
        if (encoded.getTag() != DerValue.tag_Sequence) {
            if (debug != null) debug.text(16384L, className, "decode", "NoticeReference parsing error.  Expected sequence.");
            throw new IOException("NoticeReference parsing error.  Expected sequence.");
        }
        
        // The contents are read in the same order encode writes them: the organization first, then
        // the sequence of notice numbers.
        DerValue orgValue = encoded.getData().getDerValue();
        // The organization is rebuilt from the complete encoding of its element, tag included.
        organization = new DisplayText(orgValue.toByteArray());

        DerValue val = encoded.getData().getDerValue();
        // The notice numbers must be a nested SEQUENCE; any other element after the organization
        // is rejected.
        if (val.getTag() == DerValue.tag_Sequence) {
            // decode notice numbers
            Vector numbers = new Vector();

            // An empty notice number sequence is rejected, so after a successful decode
            // noticeNumbers holds at least one number.
            if (val.getData().available() == 0) {
                if (debug != null) debug.text(16384L, className, "decode", "NoticeReference parsing error.  Could not get notice numbers.");
                throw new IOException("NoticeReference parsing error.  Could not get notice numbers.");
            }

            // Each remaining element is read as an INTEGER until the number sequence is used up.
            while (val.getData().available() != 0) {
                BigInteger number = val.getData().getInteger();
                numbers.addElement(number);
            }

            if (numbers.size() != 0) {
                noticeNumbers = new BigInteger[numbers.size()];
                for (int i = 0; i < noticeNumbers.length; i++) {
                    noticeNumbers[i] = (BigInteger)numbers.elementAt(i);
                }
            }
            
        } else {
            if (debug != null) debug.text(16384L, className, "decode", "NoticeReference parsing error.  Expected notice numbers.");
            throw new IOException("NoticeReference parsing error.  Expected notice numbers.");
        }
        
        if (debug != null) debug.exit(16384L, className, "decode");
    }

    
    //--------------------------------------------------------------------------
    //================== encode(OutputStream) ==================
    //--------------------------------------------------------------------------
    /**
     * Writes DER encoded Notice Reference.
     * 
     * @param        out    the output stream on which to write the DER encoding.
     */
    public void encode(OutputStream out) throws IOException {

        if (debug != null) debug.entry(16384L, className, "encode", out);   
        
        DerOutputStream myDerEnc = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();

        // The output is SEQUENCE { organization, SEQUENCE OF INTEGER }. The organization must be
        // written before the numbers, because decode reads them in that order.
        organization.encode(myDerEnc);

        DerOutputStream numbers = new DerOutputStream();
        for (int i = 0; i < noticeNumbers.length; i++) {
            numbers.putInteger(noticeNumbers[i]);
        }
    
        // For the numbers 1 and 2, this writes 30 06 02 01 01 02 01 02: a SEQUENCE of length 6
        // holding two 3-byte INTEGERs.
        myDerEnc.write(DerValue.tag_Sequence, numbers);
        // This wraps the organization and the number sequence in the outer SEQUENCE, which decode
        // checks for first.
        temp.write(DerValue.tag_Sequence, myDerEnc);  
        out.write(temp.toByteArray());
        
        if (debug != null) debug.exit(16384L, className, "encode");
    }

 
    //--------------------------------------------------------------------------
    //================== equals(Object) ==================
    //--------------------------------------------------------------------------
    /**
     * Tests this notice reference for equality with the given object. This will be true if the two objects represent 
     * the same notice reference.
     * 
     * @param        obj    the object to compare with this notice reference.
     * @return       <code>true</code> if the two objects match, <code>false</code> otherwise.
     */
    public boolean equals(Object obj) {
       
        if (debug != null) debug.entry(16384L, className, "equals", obj);
        
        // A null argument fails this test, so null is never equal.
        if (!(obj instanceof NoticeReference)) {
            if (debug != null) debug.exit(16384L, className, "equals_1", false);
            return false;
        }
        if (obj == this) {
            if (debug != null) debug.exit(16384L, className, "equals_2", true);
            return true;
        }
        
        // Two references are equal when their DER encodings match, so equal organizations and the
        // same numbers in the same order are required.
        DerValue val1, val2;
       
        try {
            ByteArrayOutputStream out1 = new DerOutputStream();
            ByteArrayOutputStream out2 = new DerOutputStream();
            this.encode(out1);
            val1 = new DerValue(out1.toByteArray());
            ((NoticeReference)obj).encode(out2);
            val2 = new DerValue(out2.toByteArray());
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, "equals", e);
                debug.exit(16384L, className, "equals_3", false);
            }
            return false;
        }
        if (!val1.equals(val2)) {
            if (debug != null) debug.exit(16384L, className, "equals_4", false);
            return false;
        }
        
        if (debug != null) debug.exit(16384L, className, "equals_5", true);
        return true;
    }

    /**
     * Returns the hash code of the DER encoding, so that equal notice references have equal hash codes.
     */
    public int hashCode() {
        try {
            ByteArrayOutputStream out = new DerOutputStream();
            this.encode(out);
            return new DerValue(out.toByteArray()).hashCode();
        } catch (Exception e) {
            return 0;
        }
    }


    //--------------------------------------------------------------------------
    //================== getNoticeNumbers() ==================
    //--------------------------------------------------------------------------
    /**
     * Gets an array of the notice numbers identified in a notice reference object
     * 
     * @return       the array of notice numbers identified in a notice reference object
     */
    public BigInteger [] getNoticeNumbers() {

        if (debug != null) {
            debug.entry(16384L, className, "getNoticeNumbers");
            // A new copy is made for the log, so logging does not expose the array that is
            // returned.
            debug.exit(16384L, className, "getNoticeNumbers", noticeNumbers.clone());}

        // A copy is returned so callers cannot change the stored numbers.
        return noticeNumbers.clone();
    }


    //--------------------------------------------------------------------------
    //================== getOrganization() ==================
    //--------------------------------------------------------------------------
    /**
     * Gets an object that represents the organization identified in a notice reference object
     * 
     * @return       the object that represents the organization identified in a notice reference object
     */
    public DisplayText getOrganization() throws IOException {
        
        if (debug != null) {
            debug.entry(16384L, className, "getOrganization");
            // The held DisplayText instance is returned itself, not a copy.
            debug.exit(16384L, className, "getOrganization", organization);
        }     
        return organization;       
    }


    //--------------------------------------------------------------------------
    //================== toString() ==================
    //--------------------------------------------------------------------------
    /**
     * Gets the string representation of the object.
     * 
     * @return       the string that represents the notice reference.
     */
    public String toString() {
  
        if (debug != null) debug.entry(16384L, className, "toString");
        
        String s = "";
        s += "Notice Reference: [";
        s += "\r\n\torganization  : ";
        // Both constructors leave organization and noticeNumbers non-null, so no null check is
        // needed here.
        s += organization.toString();
        s += "\r\n\tnotice numbers: ";
        
        for (int i=0; i<noticeNumbers.length; i++) {
            s += "\r\n\t\t" + noticeNumbers[i];
        }
        s += "\r\n]";
        
        if (debug != null) debug.exit(16384L, className, "toString", s);
        return s;
    }
}

// Stand-in for the runtime's Base64 decoder (com.ibm.misc.BASE64Decoder), which is not available
// here. Hands on to java.util.Base64's MIME decoder, which skips line breaks.
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder extends CharacterDecoder {
    public byte[] decodeBuffer(String inputString) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(inputString);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}

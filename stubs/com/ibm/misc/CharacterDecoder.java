// Stand-in for the runtime's text decoder base class (com.ibm.misc.CharacterDecoder), which is
// not available here. Only decodeBuffer(String) is called.
package com.ibm.misc;

import java.io.IOException;

public abstract class CharacterDecoder {
    public abstract byte[] decodeBuffer(String inputString) throws IOException;
}

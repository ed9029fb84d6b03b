// Stand-in for the runtime's hex dump helper (com.ibm.misc.HexDumpEncoder), which is not
// available here. The library only ever constructs it.
package com.ibm.misc;

public class HexDumpEncoder {
    public HexDumpEncoder() {
    }
}

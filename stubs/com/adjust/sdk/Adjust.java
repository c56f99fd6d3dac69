// Stand-in for the Adjust attribution SDK (not served): Adjust's servers give a device its adid, and none is
// reached here, so it has none.
package com.adjust.sdk;

public class Adjust {
    public static String getAdid() { return null; }
}

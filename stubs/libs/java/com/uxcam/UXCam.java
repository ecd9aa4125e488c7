// Stand-in for the UXCam SDK (com.uxcam:uxcam, session recording; served only from the vendor's repository):
// records nothing.
package com.uxcam;

public class UXCam {
    public static void startWithKey(String appKey) {
    }
}

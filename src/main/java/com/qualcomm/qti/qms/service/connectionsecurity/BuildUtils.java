/*
 * Lazily created singleton over native build information. getInstance constructs the object and
 * runs nativeInit once, and getBuildFlavor asks the native side each time.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

public class BuildUtils {
    private native void nativeInit();
    private native void nativeDestroy();
    private native int nativeGetBuildFlavor();
    private static BuildUtils instance;
    public static final int BUILD_FLAVOR_GENERAL = 0;
    public static final int BUILD_FLAVOR_COLLECTDATA = 1;

    protected BuildUtils()
    {
    }

    public static BuildUtils getInstance()
    {
        if(instance == null)
        {
            instance = new BuildUtils();
            instance.nativeInit();
        }

        return instance;
    }

    public int getBuildFlavor()
    {
        return nativeGetBuildFlavor();
    }

    public void onDestroy() {
        nativeDestroy();
        // Clearing the instance makes the next getInstance create a new object and run nativeInit
        // again.
        instance = null;
    }

}

/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

public class SGFDxDeviceName {
    /** Lets JSGFPLib.Init take whichever reader is attached. */
    public static final long SG_DEV_AUTO = 255;
}

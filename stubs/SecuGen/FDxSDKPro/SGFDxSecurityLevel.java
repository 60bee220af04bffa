/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

public class SGFDxSecurityLevel {
    public static final long SL_NORMAL = 5;
}

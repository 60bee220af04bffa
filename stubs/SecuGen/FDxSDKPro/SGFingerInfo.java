/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

/** Details of a capture that JSGFPLib.CreateTemplate takes; the stand-in's templates need none of them. */
public class SGFingerInfo {
}

/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

/** What JSGFPLib.GetDeviceInfo tells of the open reader. */
public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
}

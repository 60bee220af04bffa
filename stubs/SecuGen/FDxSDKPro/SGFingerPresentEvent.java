/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

/** Told by SGAutoOnEventNotifier when a finger is put on the reader. */
public interface SGFingerPresentEvent {
    void SGFingerPresentCallback();
}

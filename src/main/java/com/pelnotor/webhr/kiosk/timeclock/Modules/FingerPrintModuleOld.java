/*
 * Connects a USB fingerprint reader to React Native JavaScript, enrolling and matching prints
 * against employee rows kept in a local database. Construction creates the reader library, asks
 * for USB permission and opens the device. The USB receivers redo that setup on permission grants
 * and attach events, and drop the reader on detach. While listening, the finger-present callback
 * emits one "FingerDetected" event, tagged with the mode, id and name set by getRegistrationType,
 * and then stays silent until registerFingerPrint or matchPrint clears isMatching. Those two
 * methods capture a template, store or compare it as Base64 text, and report failure in the
 * resolved map rather than by rejecting the promise.
 */
package com.pelnotor.webhr.kiosk.timeclock.Modules;

import SecuGen.FDxSDKPro.JSGFPLib;
import SecuGen.FDxSDKPro.SGAutoOnEventNotifier;
import SecuGen.FDxSDKPro.SGFDxDeviceName;
import SecuGen.FDxSDKPro.SGFDxSecurityLevel;
import SecuGen.FDxSDKPro.SGFingerPresentEvent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fingerprintdevice.secugen.FingerPrintReader;
import com.pelnotor.webhr.kiosk.timeclock.MainApplication;
import com.pelnotor.webhr.kiosk.timeclock.database.Employees;
import com.pelnotor.webhr.kiosk.timeclock.database.EmployeesDao;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;

public class FingerPrintModuleOld extends ReactContextBaseJavaModule implements LifecycleEventListener, SGFingerPresentEvent{

    private static final String TAG= "FingerPrintModuleOld";
    /**
     * Action of the broadcast the PendingIntent sends back after the permission dialog;
     * mUsbReceiver filters on the same string, so both uses must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private final ReactContext context;
    private FingerPrintReader fingerPrintReader;
    private JSGFPLib sgfplib;
    private Bitmap fingerBmp;
    /**
     * One-element array because GetMaxTemplateSize writes its result into the array it is given.
     */
    private int[] mMaxTemplateSize;
    /**
     * First sized to the maximum template length, then replaced by the reader's template on each
     * capture.
     */
    private byte[] mCaptureTemplate;
    private PendingIntent mPermissionIntent;
    private EmployeesDao employeesDao=null;
    private boolean isDeviceRegistered=false;
    /**
     * Gate for FingerDetected: the callback sets it true when it emits, and registerFingerPrint
     * and matchPrint set it back to false, so only one event goes out per capture until JavaScript
     * answers.
     */
    private boolean isMatching=false;
    private SGAutoOnEventNotifier autoOn;
    private IntentFilter filter;
    /**
     * Set by getRegistrationType together with eId and eName; the callback reads all three to tell
     * JavaScript whether a detected finger is for enrolment ("1") or matching ("0").
     */
    private boolean showRegisterScreen=false;
    private int eId;
    private String eName;

    /**
     * Order matters: usbPermission must create sgfplib and the PendingIntent before
     * initiateDeviceAndView uses them.
     */
    public FingerPrintModuleOld(ReactApplicationContext reactContext) {
        super(reactContext);
        context=reactContext;
        reactContext.addLifecycleEventListener(this);
        usbPermission();
        initiateDeviceAndView();
        // The DAO is fetched last, so device setup never touches it; only the React methods use
        // it.
        employeesDao=((MainApplication)reactContext.getApplicationContext()).getDaoSession().getEmployeesDao();
    }



    /**
     * Builds the permission PendingIntent, registers mUsbReceiver for its answer, and creates and
     * initialises a new JSGFPLib that picks the device type automatically. Each attach event calls
     * it again, which replaces sgfplib.
     */
    private void usbPermission(){
        mPermissionIntent = PendingIntent.getBroadcast(context,0,new Intent(ACTION_USB_PERMISSION),0);
        filter=new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
       sgfplib = new JSGFPLib((UsbManager)context.getSystemService(Context.USB_SERVICE));
        sgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO);
    }

    /**
     * Handles the answer to requestPermission; on a grant it retries initiateDeviceAndView, which
     * now has the permission and opens the reader. A refusal leaves isDeviceRegistered false.
     */
    private final BroadcastReceiver mUsbReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean perm = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false);
                    if(perm) initiateDeviceAndView();
                }
            }
        }
    };

    /**
     * With no reader attached, GetUsbDevice gives null and the method returns at once, leaving
     * isDeviceRegistered as it was.
     */
    public void initiateDeviceAndView(){
        UsbDevice usbDevice=sgfplib.GetUsbDevice();
        if(usbDevice!=null){
            UsbManager umanager=sgfplib.GetUsbManager();
            // The device can't be opened until the user grants the permission; mUsbReceiver then
            // calls this again.
            if(!umanager.hasPermission(usbDevice)){
                umanager.requestPermission(usbDevice,mPermissionIntent);
                return;
            }
            // 0 is SGFDX_ERROR_NONE; a reader that didn't open is not registered.
            if(sgfplib.OpenDevice(0L)!=0L){
                return;
            }
            fingerPrintReader=new FingerPrintReader(sgfplib);
            mMaxTemplateSize = new int[1];
            sgfplib.GetMaxTemplateSize(mMaxTemplateSize);
            mCaptureTemplate = new byte[mMaxTemplateSize[0]];
            // Set only when a USB reader was found and may be used; registration, matching and
            // listening do nothing useful while it is false.
            isDeviceRegistered=true;
        }
    }

    /**
     * Captures one print and upserts it for the employee id: the first row with that EmployeeId
     * gets the new template, otherwise a row with id, name and template is inserted. The promise
     * map carries the PNG image and the template as Base64, "success" "1" and a "status" text
     * naming the update or the new row id; with no reader it carries only "success" "0" and a
     * toast is shown.
     */
    @ReactMethod
    public void registerFingerPrint(String eid,String ename,final Promise pr) throws JSONException {
        WritableNativeMap wm = new WritableNativeMap();
        if(isDeviceRegistered){
            fingerPrintReader.readFingerPrint();
            mCaptureTemplate=fingerPrintReader.getHexTemplate();

            fingerBmp = fingerPrintReader.toGrayscale(fingerPrintReader.getFPBitMap());
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            fingerBmp.compress(Bitmap.CompressFormat.PNG,100,stream);
            byte[] byteImage = stream.toByteArray();
            String encodedImage = Base64.encodeToString(byteImage,Base64.DEFAULT);
            // The stored fingerprint is this Base64 text; matchPrint decodes it with the same
            // DEFAULT flag, so the two must stay in step.
            String templateValue=Base64.encodeToString(mCaptureTemplate,Base64.DEFAULT);

            wm.putString("imageValue",encodedImage);
            wm.putString("imageTemp",templateValue);
            wm.putString("success","1");
            List<Employees> employeesList=employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(eid)).list();
            if(employeesList.size()>0){
                Employees e=employeesList.get(0);
                e.setEmployeeFingerPrint(templateValue);
                employeesDao.update(e);
                wm.putString("status","record update");
            }else{
                Employees e = new Employees();
                e.setEmployeeId(eid);
                e.setEmployeeFingerPrint(templateValue);
                e.setEmployeeName(ename);
                long _id = employeesDao.insert(e);
                wm.putString("status","record added at id "+_id);
            }

            pr.resolve(wm);
            isMatching=false;
        }else{
            isMatching=false;
            wm.putString("success","0");
            pr.resolve(wm);
            Toast.makeText(context,"Device Registered Failed! Kindly connect your device",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the finger-present notifier; no more callbacks arrive until
     * startListeningForFingerprint runs again.
     */
    @ReactMethod
    public void stopListeningForFingerprint(){
        if(autoOn!=null) autoOn.stop();
    }

    /**
     * Does nothing while no reader is registered, so no notifier is created before the device
     * opens.
     */
    @ReactMethod
    public void startListeningForFingerprint(){
        if(isDeviceRegistered) {
            // Each call replaces the notifier, stopping the one before it.
            if(autoOn!=null) autoOn.stop();
            autoOn = new SGAutoOnEventNotifier(sgfplib, this);
            autoOn.start();
        }
    }

    /**
     * Passes the switch straight to the library without checking isDeviceRegistered.
     */
    @ReactMethod
    public void toggleLed(boolean isOn){
        sgfplib.SetLedOn(isOn);
    }

    /**
     * Captures one print and compares it with stored templates. Success gives "status" "Success"
     * with the employee's name and id; no match, no row or no reader gives "status" "fail".
     */
    @ReactMethod
    public void matchPrint(Integer eid,final Promise pr) throws JSONException {
        WritableNativeMap wm = new WritableNativeMap();
        if(isDeviceRegistered){
            fingerPrintReader.readFingerPrint();
            mCaptureTemplate=fingerPrintReader.getHexTemplate();
            fingerBmp = fingerPrintReader.toGrayscale(fingerPrintReader.getFPBitMap());
            boolean [] matched = new boolean[1];
            boolean breakLoop=false;
            // Example: eid 0 with three employees tries each row in order and stops at the first
            // where matched[0] is true; eid 42 compares only with the first row whose EmployeeId
            // is "42".
            if(eid<=0){

           List<Employees> employeesList= employeesDao.queryBuilder().list();
                for(int i=0;i<employeesList.size();i++){
                    byte[] extractedTemplate=Base64.decode(employeesList.get(i).getEmployeeFingerPrint(),Base64.DEFAULT);
                    // matched is a one-element array the library fills in; both branches match at
                    // SL_NORMAL.
                    sgfplib.MatchTemplate(mCaptureTemplate,extractedTemplate, SGFDxSecurityLevel.SL_NORMAL, matched);
                    if(matched[0] == true){
                        breakLoop=true;
                        Toast.makeText(context,"Successfully Matched!",Toast.LENGTH_SHORT).show();
                        wm.putString("status","Success");
                        wm.putString("employeeName",employeesList.get(i).getEmployeeName());
                        wm.putString("employeeId",employeesList.get(i).getEmployeeId());
                        break;
                    }
                }
                if(breakLoop) {
                    Log.d(TAG,"data matched");
                    pr.resolve(wm);
                    isMatching=false;
                }
                else {
                    Log.d(TAG,"data not matched");
                    wm.putString("status","fail");
                    pr.resolve(wm);
                    isMatching=false;
                }
            }
            else{
                String id = String.valueOf(eid);
                List<Employees> employeesList=employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(id)).list();
                if(employeesList.size()>0){
                    byte[] extractedTemplate=Base64.decode(employeesList.get(0).getEmployeeFingerPrint(),Base64.DEFAULT);
                    sgfplib.MatchTemplate(mCaptureTemplate,extractedTemplate, SGFDxSecurityLevel.SL_NORMAL, matched);
                    if(matched[0]==true){
                        Toast.makeText(context,"Successfully Matched!",Toast.LENGTH_SHORT).show();
                        wm.putString("status","Success");
                        wm.putString("employeeName",employeesList.get(0).getEmployeeName());
                        wm.putString("employeeId",employeesList.get(0).getEmployeeId());
                        Log.d(TAG,"data matched");
                        pr.resolve(wm);
                        isMatching=false;
                    }else{
                        Log.d("matched by given Id","data not matched");
                        wm.putString("status","fail");
                        pr.resolve(wm);
                        isMatching=false;
                    }
                }else{
                    wm.putString("status","fail");
                    pr.resolve(wm);
                    isMatching=false;
                }
            }
        }else{
            wm.putString("status","fail");
            pr.resolve(wm);
            Toast.makeText(context,"Device Registered Failed! Kindly connect your device",Toast.LENGTH_SHORT).show();
            isMatching=false;
        }
        // Repeats the reset after every path, so the next finger-present callback may emit again.
        isMatching=false;
    }

    /**
     * Stores the mode for later finger events; any type other than "register" means matching. Both
     * branches store id and name the same way.
     */
    @ReactMethod
    private void getRegistrationType(String type,Integer id,String name){
        if(type.equals("register")){
            showRegisterScreen=true;
            eId=id;
            eName=name;
        }else{
            showRegisterScreen=false;
            eId=id;
            eName=name;
        }
    }

    /**
     * Registered only between onHostResume and onHostPause, so attach and detach while paused are
     * not seen.
     */
    private final BroadcastReceiver mUsbAttachedAndDetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
                // Attach repeats the whole setup: a fresh library, a permission request if needed,
                // and opening the device.
                usbPermission();
                initiateDeviceAndView();
                Log.d(TAG, "onReceive: Usb Attached");
            }
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())){
                Log.d(TAG, "onReceive: USB Detached");
                // Detach drops the reader: registration and matching answer as with no device.
                fingerPrintReader=null;
                isDeviceRegistered=false;
            }
        }
    };
    /**
     * JavaScript reaches this module under this name, not the class name.
     */
    @Override
    public String getName() {
        return "FingerPrintModule";
    }

    /**
     * Registers the attach/detach receiver on each resume; onHostPause unregisters it, so
     * registrations do not pile up.
     */
    @Override
    public void onHostResume() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(mUsbAttachedAndDetReceiver, intentFilter);
    }

    @Override
    public void onHostPause() {
        // IllegalArgumentException from unregistering a receiver that is not registered is caught
        // so that pausing continues. mUsbReceiver stays registered until destroy: the USB permission
        // dialog pauses the app, and the user's answer comes while it is paused.
        try {
            context.unregisterReceiver(mUsbAttachedAndDetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the device and the library, then drops both receivers; an IllegalArgumentException
     * ends the block early and is only printed.
     */
    @Override
    public void onHostDestroy() {
        try {
            sgfplib.CloseDevice();
            sgfplib.Close();
            context.unregisterReceiver(mUsbReceiver);
            context.unregisterReceiver(mUsbAttachedAndDetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the SGAutoOnEventNotifier when a finger is placed on the reader. Example: after
     * getRegistrationType("register", 7, name) the event map holds eventProperty "1", id "7" and
     * that name.
     */
    @Override
    public void SGFingerPresentCallback() {
        String eventProperty="";
        if(showRegisterScreen){//registration
            eventProperty="1";
        }
        else{
            eventProperty="0";
        }
        if(isMatching==false){
            WritableMap wm= Arguments.createMap();
            wm.putString("eventProperty",eventProperty);
            wm.putString("id", String.valueOf(eId));
            wm.putString("name",eName);
            isMatching=true;
            sendEvent(context,"FingerDetected",wm);

        }
    }


    /**
     * Emits through the device event emitter, where JavaScript subscribes by event name.
     */
    private void sendEvent(ReactContext context, String event, WritableMap wm){
        context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event,wm);
    }
}

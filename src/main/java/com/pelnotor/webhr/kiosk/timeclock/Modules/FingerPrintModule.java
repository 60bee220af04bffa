/*
 * Bridges a USB fingerprint reader and a local greenDAO table of employee templates to React
 * Native JavaScript. requestPermission starts the library and asks for USB access. A granted reply
 * schedules initializeDevice, which opens the reader, sets isDeviceRegistered and emits "EVENT".
 * startListeningForFingerprint then arms a notifier whose touch callback emits "FINGER_DETECTED"
 * with the last stored location. JavaScript then calls register, verifyFingerprint or
 * matchFingerprint, which capture a template and compare it with Base64 templates kept in
 * Employees rows. Those rows carry a sync flag: "0" means not yet reported, "1" means synced.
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
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fingerprintdevice.secugen.FingerPrintReader;
import com.google.gson.Gson;
import com.pelnotor.webhr.kiosk.timeclock.MainApplication;
import com.pelnotor.webhr.kiosk.timeclock.database.Employees;
import com.pelnotor.webhr.kiosk.timeclock.database.EmployeesDao;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONException;

/**
 * Registered under the name "FingerPrintModule". It is also the target of the auto-on notifier's
 * finger-present callback.
 */
public class FingerPrintModule extends ReactContextBaseJavaModule implements LifecycleEventListener, SGFingerPresentEvent{

    private ReactApplicationContext reactContext;
    private static final String TAG = FingerPrintModule.class.getSimpleName();
    private EmployeesDao employeesDao;

    private static final String EVENT_DEVICE_INITIALIZED = "EVENT_DEVICE_INITIALIZED";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Set to true only in initializeDevice, after OpenDevice succeeds. The capture and listen
     * methods check it before touching the reader.
     */
    private boolean isDeviceRegistered;
    private FingerPrintReader fingerPrintReader;
    /**
     * First allocated at the reader's maximum template size, then replaced by whatever
     * getHexTemplate returns in register and verifyFingerprint.
     */
    private byte[] mCaptureTemplate;
    /**
     * One-element array used as an out-parameter, because GetMaxTemplateSize writes its result
     * into it.
     */
    private int[] mMaxTemplateSize;

    /**
     * Kept as strings and defaulting to "0" until updateLocation runs. They are attached to every
     * FINGER_DETECTED event.
     */
    private String latitude = "0";
    private String longitude = "0";

    private PendingIntent mPermissionIntent;
    private JSGFPLib sgfplib;
    private SGAutoOnEventNotifier autoOn;
    private IntentFilter filter;

    private Gson gson = new Gson();

    /**
     * Adds itself as lifecycle listener so the onHost methods below get called. It casts the
     * application context to MainApplication to reach the DAO session, so another Application
     * class would throw ClassCastException here.
     */
    public FingerPrintModule(ReactApplicationContext reactContext){
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);

        MainApplication application = (MainApplication) reactContext.getApplicationContext();
        employeesDao = application.getDaoSession().getEmployeesDao();
    }

    @ReactMethod
    public void requestPermission() {
        Log.d(TAG, "requestPermission called");
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        reactContext.registerReceiver(mUsbReceiver, filter);
        // Broadcast PendingIntent with request code 0 and flags 0. Its ACTION_USB_PERMISSION
        // action is what mUsbReceiver filters on.
        mPermissionIntent = PendingIntent.getBroadcast(reactContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        sgfplib = new JSGFPLib((UsbManager) reactContext.getSystemService(Context.USB_SERVICE));
        sgfplib.Init(SGFDxDeviceName.SG_DEV_AUTO);
        UsbDevice usbDevice = sgfplib.GetUsbDevice();
        if (usbDevice != null) {
            sgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
        }
    }

    /**
     * Handles only ACTION_USB_PERMISSION. On a grant with a device present, it schedules
     * initializeDevice 2000 ms later. A denial or a missing device is only logged, so JavaScript
     * never receives the initialized event.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (ACTION_USB_PERMISSION.equals(action)) {
            synchronized (this) {
              UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (device != null) {
                  Log.d(TAG, "Permission granted");

                  // Give the reader time to settle before opening it
                  final Handler handler = new Handler();
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      initializeDevice();
                    }
                  }, 2000);

                } else{
                    Log.e(TAG, "Device is null");
                }
              } else{
                Log.e(TAG, "Device is null");
              }
            }
          }
      
        }
    };

    private void initializeDevice() {
        Log.d(TAG, "initializeDevice called");
        // Opens the reader at index 0, the first one the library found. If that fails (0 is
        // SGFDX_ERROR_NONE), the reader is not reported ready.
        if (sgfplib.OpenDevice(0) != 0) {
            return;
        }
        // Capture methods use this wrapper for reading and templates, while matching still goes
        // through sgfplib directly.
        fingerPrintReader = new FingerPrintReader(sgfplib);

        mMaxTemplateSize = new int[1];
        sgfplib.GetMaxTemplateSize(mMaxTemplateSize);

        // Sized from the value GetMaxTemplateSize wrote into index 0.
        mCaptureTemplate = new byte[mMaxTemplateSize[0]];
        isDeviceRegistered = true;

        // JavaScript should wait for this event before calling startListeningForFingerprint, which
        // does nothing while isDeviceRegistered is false.
        WritableMap params = Arguments.createMap();
        params.putString("action", EVENT_DEVICE_INITIALIZED);
        sendEvent(reactContext, "EVENT", params);
    }

    @Override
    public String getName(){
        return "FingerPrintModule";
    }


    /**
     * The attach and detach receiver only logs. It is registered on each resume and paired with
     * the unregister in onHostPause.
     */
    @Override
    public void onHostResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        reactContext.registerReceiver(mUsbAttachedAndDetReceiver, filter);
    }

    @Override
    public void onHostPause() {
        reactContext.unregisterReceiver(mUsbAttachedAndDetReceiver);
        try {
            // Removing the permission receiver on pause means a permission reply that arrives
            // after a pause is not handled until requestPermission registers it again.
            reactContext.unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            // The permission receiver is only registered by requestPermission
            Log.d(TAG, "USB permission receiver not registered");
        }

    }

    /**
     * Logs attach and detach events only, and does not reopen or close the reader.
     */
    private final BroadcastReceiver mUsbAttachedAndDetReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Log.d(TAG, "onReceive: Usb Attached");
          }
          if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            Log.d(TAG, "onReceive: USB Detached");
          }
        };
      
      };

    @Override
    public void onHostDestroy() {
        // sgfplib exists only after requestPermission, so without that call there is nothing to
        // close.
        if (sgfplib != null) {
            sgfplib.CloseDevice();
            sgfplib.Close();
        }
    }

    @ReactMethod
    public void startListeningForFingerprint() {
      Log.d(TAG, "startListeningForFingerprint called");
      if (isDeviceRegistered) {
        // A new notifier is built on each call, and the one before it is stopped. It calls
        // SGFingerPresentCallback when a finger touches the reader.
        if(autoOn != null) autoOn.stop();
        autoOn = new SGAutoOnEventNotifier(sgfplib, this);
        autoOn.start();
      }

    }

    @ReactMethod
    public void stopListeningForFingerprint() {
      Log.d(TAG, "stopListeningForFingerprint called");
        if(autoOn != null) autoOn.stop();
    }


    @Override
    public void SGFingerPresentCallback() {
      Log.d(TAG, "SGFingerPresentCallback");
        WritableMap params = Arguments.createMap();
        params.putString("latitude", latitude);
        params.putString("longitude", longitude);
        sendEvent(reactContext, "FINGER_DETECTED", params);

        stopListeningForFingerprint();
    }

    @ReactMethod
    public void checkFingerPrints(String employeeId, Callback successCallBack) {
      WritableMap returnObject = new WritableNativeMap();
      List<Employees> employees = employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(employeeId)).list();
      returnObject.putBoolean("isRegistered", employees.size() > 0);
      successCallBack.invoke(returnObject);
    }

    @ReactMethod
    public void register(Callback successCallBack) {
      WritableMap params = new WritableNativeMap();
      if(isDeviceRegistered){
      fingerPrintReader.readFingerPrint();
      mCaptureTemplate = fingerPrintReader.getHexTemplate();
      Bitmap b = fingerPrintReader.toGrayscale(fingerPrintReader.getFPBitMap());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 100 has no effect on the output.
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
      // Base64.DEFAULT inserts line breaks, and the decode calls elsewhere use DEFAULT too, which
      // accepts them.
      String imageValue = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT);
      String imageTemp = android.util.Base64.encodeToString(mCaptureTemplate, android.util.Base64.DEFAULT);
      params.putString("imageValue",imageValue);
      params.putString("imageTemp",imageTemp);
      params.putString("status","success");
        successCallBack.invoke(params);
      }else {
        params.putString("status","error");
        successCallBack.invoke(params);
      }
    }

    @ReactMethod
    public void verifyFingerprint(String fingerprintTemplate, Callback successCallBack) {
      WritableMap params = new WritableNativeMap();
      if(isDeviceRegistered){
      fingerPrintReader.readFingerPrint();
      mCaptureTemplate = fingerPrintReader.getHexTemplate();
      Bitmap b = fingerPrintReader.toGrayscale(fingerPrintReader.getFPBitMap());

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      b.compress(Bitmap.CompressFormat.PNG, 100, out);

      String imageValue = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT);
      // One-element out-parameter that MatchTemplate writes into. It starts false, so if the call
      // does not set it, the result is "fail".
      boolean[] matched = new boolean[1];
      byte[] sRefTemplate = android.util.Base64.decode(fingerprintTemplate, android.util.Base64.DEFAULT);
      sgfplib.MatchTemplate(mCaptureTemplate, sRefTemplate,SGFDxSecurityLevel.SL_NORMAL, matched);
      // Here the "imageTemp" key carries the PNG image, whereas in register it carries the
      // template.
      params.putString("imageTemp",imageValue);
      if(matched[0]){
        params.putString("status","success");
      }else{
        params.putString("status","fail");
      }
      }else {
        params.putString("status","error");
      }
      successCallBack.invoke(params);
    }

    @ReactMethod
    public void saveFingerPrint(String empId, String empName, String reg, final Promise promise) {
      WritableMap returnObject = new WritableNativeMap();
      WritableMap params = new WritableNativeMap();
      WritableArray arr = new WritableNativeArray();

      Employees employee = new Employees();
      employee.setEmployeeId(empId);
      employee.setEmployeeFingerPrint(reg);
      employee.setEmployeeName(empName);
      employee.setSyncFingerprint("0");
      long result = employeesDao.insert(employee);

      params.putString("id", empId);
      params.putString("name", empName);
      params.putString("fingerPrint", reg);
      // Holds the row key returned by insert, converted to a string.
      params.putString("record saved at id", result+"");
      arr.pushMap(params);

      returnObject.putString("status", "1");
      returnObject.putArray("Data",arr);

      promise.resolve(returnObject);
    }

    @ReactMethod
    public void updateFingerPrintStatus(String empId, final Promise promise) {
      WritableMap returnObject = new WritableNativeMap();

      List<Employees> employees = employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(empId)).list();
      if(employees.size() > 0){
        Employees emp = employees.get(0);
        emp.setSyncFingerprint("1");
        employeesDao.update(emp);
        returnObject.putString("status", "1");

      }else {
        returnObject.putString("status", "0");
      }

      promise.resolve(returnObject);
    }

    @ReactMethod
    public void updateOrInsertEmployeeFingerPrint(String employeeId, String name, String fingerTemplate, final Promise promise) {
      WritableMap returnObject = new WritableNativeMap();
      Employees emp;
      try{
        List<Employees> employees = employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(employeeId)).list();

        if(employees.size() > 0){
          emp = employees.get(0);
          emp.setEmployeeFingerPrint(fingerTemplate);
          emp.setSyncFingerprint("1");
          employeesDao.update(emp);
          returnObject.putString("status", "1");
          returnObject.putString("action", "record updated");
        }else {
          emp = new Employees();
          emp.setEmployeeId(employeeId);
          emp.setEmployeeFingerPrint(fingerTemplate);
          emp.setEmployeeName(name);
          emp.setSyncFingerprint("1");
          employeesDao.insert(emp);
          returnObject.putString("status", "1");
          returnObject.putString("action", "record inserted");
        }
      }catch (Exception e){
        returnObject.putString("status", "0");
        returnObject.putString("Error", ""+e);
      }

      promise.resolve(returnObject);
    }

    @ReactMethod
    public void matchFingerprint(int employeeId, final Promise promise) {
      WritableMap returnObject = new WritableNativeMap();
      try{
      // Before the device is initialized fingerPrintReader is null. The NullPointerException
      // lands in the catch below, which resolves with "fail".
      fingerPrintReader.readFingerPrint();
      byte[] hexTemplate = fingerPrintReader.getHexTemplate();
      boolean[] matched = new boolean[1];
      boolean result = false;
      QueryBuilder qb = employeesDao.queryBuilder();
    // Without a positive id the capture is matched against every stored employee
    if (employeeId > 0) {
      qb.where(EmployeesDao.Properties.EmployeeId.eq(String.valueOf(employeeId)));
    }
      List<Employees> employees = qb.list();
      if(employees.size() > 0){
        for (Employees employee : employees) {
          // An invalid Base64 template makes decode throw IllegalArgumentException. That ends the
          // whole scan in the catch below with "fail", even if a later row would match.
          byte[] sRefTemplate = android.util.Base64.decode(employee.getEmployeeFingerPrint(), android.util.Base64.DEFAULT);
          // The same matched array is reused for each row, and MatchTemplate overwrites index 0 on
          // every pass.
          sgfplib.MatchTemplate(hexTemplate, sRefTemplate,SGFDxSecurityLevel.SL_NORMAL, matched);
          if(matched[0]){
            result = true;
            returnObject.putString("status","success");
            returnObject.putString("employeeName", employee.getEmployeeName());
            returnObject.putString("employeeId", employee.getEmployeeId());
            break;
          }
        }
      }

      // With no rows or no match, the promise resolves with status "fail" and no employee fields.
      if(result){
        Log.d(TAG,"data matched");
      }else{
        Log.d(TAG,"data not matched");
        returnObject.putString("status", "fail");
      }
      promise.resolve(returnObject);

    }catch (Exception e){
      Log.d(TAG,"Error matching fingerprint => "+e.getMessage());
      returnObject.putString("status","fail");
      promise.resolve(returnObject);
    }

    }

    @ReactMethod
    public void deleteFingerPrint(String employeeId, final Promise promise) throws JSONException {
      WritableMap returnObject = new WritableNativeMap();

      List<Employees> employees = employeesDao.queryBuilder().where(EmployeesDao.Properties.EmployeeId.eq(employeeId)).list();
      if(employees.size() > 0){
        Employees emp = employees.get(0);
        employeesDao.delete(emp);
        returnObject.putString("status", "1");

      }else {
        returnObject.putString("status", "0");
      }

      promise.resolve(returnObject);
    }

    @ReactMethod
    public void getUnsyncedData(final Promise promise) throws JSONException {
      WritableMap returnObject = Arguments.createMap();

      List<Employees> unsyncedData = employeesDao.queryBuilder().where(EmployeesDao.Properties.SyncFingerprint.eq("0")).list();

      if (unsyncedData.size() > 0) {
        String data = gson.toJson(unsyncedData);
        returnObject.putString("status","1");
        returnObject.putString("Data", data);
      } else {
        returnObject.putString("status", "0");
      }

      promise.resolve(returnObject);
    }

    @ReactMethod
    public void updateLocation(String latitude, String longitude){
        try{
            this.latitude = latitude;
            this.longitude = longitude;

        }catch(Exception e){
            Log.e(TAG,e.getMessage());
        }
    }

    private void sendEvent(ReactContext reactContext,
            String eventName,
            WritableMap params) {
        Log.d(TAG, "Sending event "+eventName);
        reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }
}

/*
 * Binds to a service found by the op-service intent action and exchanges JSON text with it over
 * IOpService and IOnOpCenterMessageListener. Start resolves the action to one component and binds
 * to it. Once connected, it registers the listener under this app's package name and reports the
 * native client state and accessories. Incoming messages go through mOpMsgListener, which answers
 * state queries and repeated mission starts itself and hands the rest to OpCenterNativeApi. Stop
 * unregisters and unbinds, and a later Start binds again.
 */
package com.beldetia.opcenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.beldetia.aio.opservice.IOnOpCenterMessageListener;
import com.beldetia.aio.opservice.IOpService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpCenterCommunicator {

  static final String TAG = "xim-opc";

  static final String MESSAGE_TYPE_GET_STATE = "QueryState";
  static final String MESSAGE_TYPE_BEGIN_MISSION = "begin_mission";
  static final String MESSAGE_TYPE_END_MISSION = "end_mission";

  Context mContext;
  IOpService mOpService;
  ServiceConnection mConnection;
  boolean mIsStarted = false;
  Object mOpServiceLock = new Object();

  public OpCenterCommunicator(Context context) {
    mContext = context;
  }

  public void Start() {
    if(mIsStarted) {
      return;
    }

    // The flag is checked again under the lock so that two threads passing the first check bind
    // only once. It is set before resolving, so if no single service is found it stays true and
    // later Start calls return at once until Stop resets it.
    synchronized (this) {
      if(!mIsStarted) {
        mIsStarted = true;

        final Intent opService = new Intent("com.beldetia.aio.opservice.op_service");

        // Bind through an explicit intent resolved from the service action
        Intent explicitServiceIntent = null;
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(opService, 0);
        // Only an exact single match is used; with zero or several matching services nothing is
        // bound.
        if (services != null && services.size() == 1) {
          ResolveInfo serviceInfo = services.get(0);
          String appPackageName = serviceInfo.serviceInfo.packageName;
          String className = serviceInfo.serviceInfo.name;
          ComponentName component = new ComponentName(appPackageName, className);

          explicitServiceIntent = new Intent(opService);
          explicitServiceIntent.setComponent(component);
        }
        else{
          Log.e(TAG, "No service exists");
        }

        if(explicitServiceIntent != null) {
          mContext.bindService(explicitServiceIntent, mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
              Log.i(TAG, "OpService connected");

              mOpService = IOpService.Stub.asInterface(service);
              try {
                // Registration is keyed by the package name, the same key Stop passes to
                // UnregisterEventListener.
                mOpService.RegisterEventListener(mContext.getPackageName(), mOpMsgListener);

                reportState();
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
              Log.i(TAG, "OpService disconnected");
              // With the field cleared, report only logs its JSON until a new connection arrives.
              mOpService = null;
            }
          }, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  private void reportMissionState() {
    report(OpCenterNativeApi.getClientStateMessage());
  }

  private void reportState(){
    reportMissionState();
    report(OpCenterNativeApi.getAccessoriesMessage());
  }

  public void report(String json) {
    Log.i("xim-java", "Report: " + json);
    try {
      // The field is read once into a local, so a disconnect that clears it between the null check
      // and the call cannot cause a null dereference.
      IOpService opService = mOpService;
      if (opService != null) {
        opService.Report(mContext.getPackageName(), json);
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Report Mission State remote exception");
      e.printStackTrace();
    }
  }

  /**
   * Unregisters the listener and unbinds the service; the next Start binds it again.
   */
  public void Stop() {
    if(!mIsStarted) {
      return;
    }
    synchronized (this) {
      if(mIsStarted) {
        mIsStarted = false;
        try {
          // Unregistering comes before unbinding, because the unbind step also clears mOpService.
          if(mOpService != null) {
            mOpService.UnregisterEventListener(mContext.getPackageName());
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        if (mConnection != null) {
          mContext.unbindService(mConnection);
          mConnection = null;
          mOpService = null;
        }
      }
    }
  }

  public IOpService GetOpService(){
    return mOpService;
  }

  /**
   * Returns 0 when a message is answered here, the native handler's result when the message is
   * forwarded, and -1 for a null string, invalid JSON or JSON without "type". For example,
   * {"type":"begin_mission"} while getMissionState() returns MISSION_STATE_RUNNING (0) re-reports
   * the state and returns 0. With MISSION_STATE_ENDED (1), or for "end_mission" or any other type,
   * the text goes to handleOpMessage.
   */
  IOnOpCenterMessageListener mOpMsgListener = new IOnOpCenterMessageListener.Stub() {
    @Override
    public int onReceiveOpCenterMessage(String jsonStr) throws RemoteException {
      if(jsonStr == null) {
        Log.e(TAG, "Opc message is null");
        return -1;
      }

      int forwardToNative = 1;
      try {
        JSONObject json = new JSONObject(jsonStr);
        if (json.has("type")){
          String type = json.getString("type");

          if(type.equals(MESSAGE_TYPE_GET_STATE)){
            reportMissionState();
            forwardToNative = 0;
          }
          else if(type.equals(MESSAGE_TYPE_BEGIN_MISSION)) {
            if(OpCenterNativeApi.getMissionState() == OpCenterNativeApi.MISSION_STATE_RUNNING){
              Log.i(TAG, "Mission already in running");
              reportMissionState();
              forwardToNative = 0;
            }
          }

          if(forwardToNative == 1){
            return OpCenterNativeApi.handleOpMessage(jsonStr);
          }
          else{
            return forwardToNative;
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "parse opc message json exception");
        e.printStackTrace();
      }

      return -1;
    }
  };

}

package com.beldetia.aio.opservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the OpService app, the separate app that talks to the op console server and to game
 * servers, which can't be had here. Its binder answers the SDK's IOpService calls from this
 * service's own state, which the host's part sets; it keeps the clients' listeners and reports, and
 * sends them the op console's messages.
 */
public class OpService extends Service {
    public static final String ACTION = "com.beldetia.aio.opservice.op_service";
    public static final int VERSION_CODE = 1;

    private String mConsoleAddress;
    private String mGameServerAddress;
    private String mGameServerGameId;
    private String mGameServerUuid;
    private boolean mGameServerOnline;
    private final Map<String, IOnOpCenterMessageListener> mListeners = new HashMap<>();
    private final List<String> mReports = new ArrayList<>();

    private final IOpService.Stub mBinder = new IOpService.Stub() {
        @Override
        public int GetOpServiceVersionCode() {
            return VERSION_CODE;
        }

        @Override
        public boolean IsOpConsoleServerConnected() {
            return mConsoleAddress != null;
        }

        @Override
        public String GetOpConsoleServerAddress() {
            return mConsoleAddress == null ? "" : mConsoleAddress;
        }

        @Override
        public boolean HasBoundGameServer() {
            return mGameServerAddress != null;
        }

        @Override
        public boolean IsBoundGameServerOnline() {
            return mGameServerAddress != null && mGameServerOnline;
        }

        @Override
        public String GetBoundGameServerAddress() {
            return mGameServerAddress == null ? "" : mGameServerAddress;
        }

        @Override
        public String GetBoundGameServerGameID() {
            return mGameServerAddress == null ? "" : mGameServerGameId;
        }

        @Override
        public String GetBoundGameServerUUID() {
            return mGameServerAddress == null ? "" : mGameServerUuid;
        }

        @Override
        public void RegisterEventListener(String packageName, IOnOpCenterMessageListener listener) {
            synchronized (mListeners) {
                mListeners.put(packageName, listener);
            }
        }

        @Override
        public void UnregisterEventListener(String packageName) {
            synchronized (mListeners) {
                mListeners.remove(packageName);
            }
        }

        @Override
        public void Report(String packageName, String json) {
            synchronized (mReports) {
                mReports.add(json);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Connects to the op console server at address, or disconnects with null. */
    public void setOpConsoleServerAddress(String address) {
        mConsoleAddress = address;
    }

    /** Binds the game server at address, or unbinds with null. */
    public void setBoundGameServer(String address, String gameId, String uuid, boolean online) {
        mGameServerAddress = address;
        mGameServerGameId = gameId;
        mGameServerUuid = uuid;
        mGameServerOnline = online;
    }

    public boolean hasListener(String packageName) {
        synchronized (mListeners) {
            return mListeners.containsKey(packageName);
        }
    }

    /** The clients' reports, oldest first. */
    public List<String> getReports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    /** Sends an op console message to the client of packageName; its answer, or -1 without one. */
    public int sendMessage(String packageName, String json) throws RemoteException {
        IOnOpCenterMessageListener listener;
        synchronized (mListeners) {
            listener = mListeners.get(packageName);
        }
        return listener == null ? -1 : listener.onReceiveOpCenterMessage(json);
    }
}

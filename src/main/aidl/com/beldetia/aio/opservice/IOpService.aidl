package com.beldetia.aio.opservice;

import com.beldetia.aio.opservice.IOnOpCenterMessageListener;

// The OpService app's binder: its state, the game server it is bound to, and the clients' reports.
interface IOpService {
    int GetOpServiceVersionCode();
    boolean IsOpConsoleServerConnected();
    String GetOpConsoleServerAddress();
    boolean HasBoundGameServer();
    boolean IsBoundGameServerOnline();
    String GetBoundGameServerAddress();
    String GetBoundGameServerGameID();
    String GetBoundGameServerUUID();
    void RegisterEventListener(String packageName, IOnOpCenterMessageListener listener);
    void UnregisterEventListener(String packageName);
    void Report(String packageName, String json);
}

/*
 * Each instance runs one background thread that pulls messages from native code through
 * NativeXDeviceApi.internalGetNativeMsg and passes them to the current native handler. The thread
 * blocks, with the thread object as its monitor, until setNativeEventsHandler supplies a handler.
 * getSingleInstance returns one lazily created shared instance.
 */
package com.beldetia.xnatives;

import android.util.Log;

import com.beldetia.sdk.NativeXDeviceApi;

public class XNativeEventsManager {
	private static volatile XNativeEventsManager sSingleInstance=null;
	private static synchronized XNativeEventsManager createSingleInstance() {
			if(sSingleInstance==null) sSingleInstance = new XNativeEventsManager();
			return sSingleInstance;
	}
	public static XNativeEventsManager getSingleInstance() {
		// Lock-free fast path: volatile makes a published instance visible, and the synchronized
		// creator checks for null again.
		if(sSingleInstance!=null) return sSingleInstance;
		return XNativeEventsManager.createSingleInstance();
	}
	public interface  INativeEventsHandler{
		boolean handleJniMsgXDevMsg(XNativeEventsManager doMgr,
									 long which, int msgId, int wparam, int lparam, Object pvalue);
	}
	//native msg interface for native code
	public interface  INativeEventNativeHandler {
		void handleJniMsgXDevMsg(
				long which, int msgId, int wparam, int lparam, String text);
	}

	protected Thread mNativeMsgThread = null;
	//default handler.
	INativeEventNativeHandler mNativeMsgHandler = null;

    public void setNativeEventsHandler(INativeEventNativeHandler handler){
		// Uses the monitor the worker waits on, and notifyAll wakes it once the handler is set.
		synchronized (mNativeMsgThread) {
			mNativeMsgHandler = handler;
			mNativeMsgThread.notifyAll();
		}
    }
    public void release(){
		if(mNativeMsgThread.isAlive()){
			mNativeMsgThread.interrupt();
		}
	}

	public static class NativeMessage{
		public long which;
		public int msgId;
		public int wparam;
		public int lparam;
		public String text;
	}
	 public XNativeEventsManager() {
		mNativeMsgThread = new Thread(new Runnable() {
			//msg object
			private NativeMessage mMsg = new NativeMessage();
			@Override
			public void run() {
				Log.i("xim","Java-Native Communicating thread started");
				while (true) {
					// A message is fetched only once a handler is set, so none is dropped.
					synchronized (mNativeMsgThread) {
						while (mNativeMsgHandler == null) {
							try {
								// An interrupt here is logged and waiting resumes.
								mNativeMsgThread.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					mMsg = new NativeMessage();
					NativeXDeviceApi.internalGetNativeMsg(mMsg);
					// Read once into a local, so the null check and the call see the same handler.
					INativeEventNativeHandler handler = mNativeMsgHandler;
					if(handler!=null) {
						handler.handleJniMsgXDevMsg(mMsg.which, mMsg.msgId, mMsg.wparam, mMsg.lparam, mMsg.text);
					}
				}
			}
		});
		mNativeMsgThread.start();
	}

}

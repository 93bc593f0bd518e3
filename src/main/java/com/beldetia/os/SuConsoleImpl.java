/*
 * Keeps one root shell process ("su") open and exchanges lines of text with it. canRun calls start
 * once, sends "id" and treats a reply containing "uid=0" as root access; otherwise it destroys the
 * process. suIsRunning stays true after a failed probe, so later canRun calls return false without
 * spawning again until exit resets the flag. exit sends "exit" and clears every reference so the
 * next canRun probes again.
 */
package com.beldetia.os;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SuConsoleImpl {
	private static final String TAG = "SuConsoleImpl";

	public DataOutputStream suWriter;
	public DataInputStream suReader;
	public Process suProcess;
	public boolean suIsRunning = false;

	public boolean canRun() {
		if (false == suIsRunning) {
			if(start()){
				boolean isRunnable = false;
				// writeLine appends its own newline, so the shell receives "id" followed by an
				// empty line.
				writeLine("id\n");
				String content = readLine();
				// DataInputStream.readLine returns null at end of stream, for example when su ends
				// without output.
				if (null == content) {
					Log.d(TAG, "Can't get root access or denied by user");
					isRunnable = false;
				} else if (true == content.contains("uid=0")) {
					Log.d(TAG, "Root access granted");
					isRunnable = true;
				} else {
					Log.d(TAG, "Root access rejected: " + content);
					isRunnable = false;
				}
				if(isRunnable == false){
					//Release those references.
					suProcess.destroy();
					suProcess = null;
					suWriter = null;
					suReader = null;
				}	
				return isRunnable;
			}else {
				//Default can't run.
				return false;
			}
		} else {
			if (null == suProcess) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public boolean start() {
		if(false == suIsRunning){
			suIsRunning = true;
			if(null == suProcess){
				try {
					suProcess = Runtime.getRuntime().exec("su");
					suWriter = new DataOutputStream(suProcess.getOutputStream());
					suReader = new DataInputStream(suProcess.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
					suProcess = null;
					return false;
				}
				return true;
			}else {
				return true;
			}
		}else {
			//already start.
			if(null != suProcess){
				return true;
			}else{
				return false;
			}
		}
	}

	public boolean exit() {
		if (null != suProcess) {
			writeLine("exit");
			suProcess = null;
			suWriter = null;
			suReader = null;
		}
		suIsRunning = false;
		return true;
	}

	public void writeLine(String cmd) {
		if(null == suWriter){
			return;
		}else {
			try {
				suWriter.writeBytes(cmd + "\n");
				suWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public String readLine() {
		if(null == suReader){
			// Returns "" rather than null when no reader exists, so canRun's null branch only
			// covers end of stream.
			return "";
		}else {
			try {
				return suReader.readLine();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
	}
}

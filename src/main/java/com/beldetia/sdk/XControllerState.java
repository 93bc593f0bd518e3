package com.beldetia.sdk;

/**
 * The data struct for holding the controller data.
 */
public class XControllerState {
	/** 
	 * Save the connect state of the controller. 
	 */
	private boolean connected = false;
	public boolean isConnected() {return connected;}

	/** 
	 * Save the rotation quaternion.
	 */
	private float[] rotation = new float[4];
	/**
	*	returns the orientation as a quaternion
	**/
	public float[] getRotation()
	{
		// Returns the internal array, not a copy. A caller that changes it changes this state.
		return this.rotation;
	}

	/** 
	 * Saves the controller position.
	 */
	private float[] position = new float[3];
	/**
	*	returns the position vector
	**/
	public float[] getPosition()
	{
		return this.position;
	}

	/** 
	 * Saves the controller accelerometer state.
	 */
	private float[] accelerometer = new float[3];
	/**
	*	returns the accelerometer vector.
	**/
	public float[] getAccelerometer()
	{
		return this.accelerometer;
	}


	/** 
	 * Saves the controller gyroscope state.
	 */
	private float[] gyroscope = new float[3];
	/**
	*	returns the gyroscope vector.
	**/
	public float[] getGyroscope()
	{
		return this.gyroscope;
	}

	/**
	 * Saves the timestamp of the state.
	 */
	private long timestamp = 0;
	public long getTimestamp(){
		return this.timestamp;
	}
	
	/**
	 * Saves the controller click events.
	 */
	private int button_state = 0;
	/**
	*	returns a compact bitmask of all the button events that occurred this frame.
	**/
	public int getButtonPressedMask()
	{
		// One bit per button event in this frame.
		return this.button_state;
	}

	/**
	 * get the touch position of the controller.
	 */
	private float[] axes = new float[6];
	/**
	 * Indices into axes (length 6). Only 0 to 3 are named. These are instance fields, not static.
	 */
	public final int AXES_INDEX_TOUCHPAD_X = 0;	/*touch-pad/ or pick-up-x*/
	public final int AXES_INDEX_TOUCHPAD_Y = 1;
	public final int AXES_INDEX_JOYTICK_X = 2;
	public final int AXES_INDEX_JOYTICK_Y = 3;
	public float[] getAxes()
	{
		return this.axes;
	}

	/**
	 * Saves the lastest error of the controller.
	 */
	private int error = 0;
	/* return the current error of the controller.*/
	public int getError(){
		return error;
	}
	
	private int imuFps = 0;
	/**
	 * IMU update rate as reported. Starts at 0.
	 */
	public int getImuFps() {return imuFps;}
}

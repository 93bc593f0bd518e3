package com.beldetia.io.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

/**
 * The usb interface model. This interface model contains a {@link UsbInterface} object. And a
 * group of {@link UsbEndpoint} separated by their properties, including BulkEndpoints used for bulk transfer,
 * control EndPoint used for control transfer, InterruptionEndpoint used for interrupt transfer.
 *
 * fast access to sepecific endpoint has been given. These endpoint are set null by default.
 * <ul>
 *     <li>{@link this#bulkIn} : Access the bulk in endpoint.</li>
 *     <li>{@link this#bulkOut} : Access the bulk out endpoint.</li>
 *     <li>{@link this#control} : Access the control endpoint.</li>
 *     <li>{@link this#intIn} : Access the interrupt in endpoint.</li>
 *     <li>{@link this#intOut} : Access the interrupt out endpoint.</li>
 * </ul>
 *
 */
public class UsbInterface2 {

    public static final String TAG = "UsbInterface2";

    public UsbEndpoint bulkOut = null;
    public UsbEndpoint bulkIn = null;
    public UsbEndpoint control = null;
    public UsbEndpoint intIn = null;
    public UsbEndpoint intOut = null;
    public UsbInterface nativeInterface;


    /**
     * Endpoint fields the interface does not provide stay null, so callers must check before use.
     */
    public UsbInterface2(UsbInterface nativeInterface) {
        this.nativeInterface = nativeInterface;
        assignEndpoint(nativeInterface,this);
    }

    @Override
    public String toString() {
        // Missing endpoints print as null, each on its own indented line.
        return "\n        " + bulkOut + "\n        " + bulkIn + "\n        " + control + "\n        " + intIn + "\n        " + intOut ;
    }

    /**
     * Assigning each {@link UsbEndpoint} object defined to
     * the {@link UsbEndpoint} object variable contained in {@link UsbInterface2}
     *
     * @param nativeInterface the native interface wrapped by the a {@link UsbInterface2}
     * @param usbInterface2   a group of usb endpoint wrapper
     */
    public static void assignEndpoint(UsbInterface nativeInterface, UsbInterface2 usbInterface2) {
        // If several endpoints share a type and direction, the last one in index order wins.
        int nof_endpoints = nativeInterface.getEndpointCount();

        for (int index_endpoint = 0; index_endpoint < nof_endpoints; index_endpoint++) {
            UsbEndpoint currentEndPoint = nativeInterface.getEndpoint(index_endpoint);
            // Isochronous endpoints fall through to default and are not recorded.
            switch (currentEndPoint.getType()) {
                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                    //Control Transfer , Either USB_DIR_OUT or USB_DIR_IN
                    usbInterface2.control = currentEndPoint;
                    Log.i(TAG, "find the ControlEndPoint:index:" + index_endpoint + "," + usbInterface2.control.getEndpointNumber());
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                    //Bulk Transfer , Either USB_DIR_OUT or USB_DIR_IN
                    if (currentEndPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbInterface2.bulkOut = currentEndPoint;
                        Log.i(TAG, "Find the BulkEndpointOut,index:" + index_endpoint + "," + usbInterface2.bulkOut.getEndpointNumber());
                    } else {
                        usbInterface2.bulkIn = currentEndPoint;
                        Log.i(TAG, "Find the BulkEndpointIn:index:" + index_endpoint + "," + usbInterface2.bulkIn.getEndpointNumber());
                    }
                    break;
                case UsbConstants.USB_ENDPOINT_XFER_INT:
                    //Interrupt Transfer , Either USB_DIR_OUT or USB_DIR_IN
                    if (currentEndPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbInterface2.intOut = currentEndPoint;
                        Log.i(TAG, "find the InterruptEndpointOut:index:" + index_endpoint + "," + usbInterface2.intOut.getEndpointNumber());
                    } else if (currentEndPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbInterface2.intIn = currentEndPoint;
                        Log.i(TAG, "find the InterruptEndpointIn:index:" + index_endpoint + "," + usbInterface2.intIn.getEndpointNumber());
                    }
                    break;
                default:
                    break;
            }
        }


    }


}

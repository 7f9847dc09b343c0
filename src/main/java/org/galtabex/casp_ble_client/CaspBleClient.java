/*
 * Connects a Qt activity to Android services, holding all USB state in static fields so the
 * methods can be called without an instance reference. The constructor stores the activity in
 * m_instance, which every toast and USB method uses, so it must exist before they are called. The
 * USB flow is: count devices, read each device's vendor and product ids by index, select one pair,
 * then open it as a serial port. Send, receive and modem-line methods check UsbIsDeviceOpen first.
 * onCreate acquires a screen-dim wake lock, and onDestroy releases it.
 */
package org.galtabex.casp_ble_client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Iterator;

public class CaspBleClient extends org.qtproject.qt5.android.bindings.QtActivity
        implements LocationListener {

    /**
     * Set by each construction, so it always refers to the most recently created activity.
     */
    private static CaspBleClient m_instance;

    /**
     * Only the screen-dim lock is created and acquired in this class.
     */
    private static PowerManager.WakeLock m_screen_dim_wl, m_partial_wl;

    /**
     * Action carried by the broadcast PendingIntent that UsbOpenDevice passes to
     * requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "org.galtabex.casp_ble_client.CaspBleClient.USB_PERMISSION";

    /**
     * These fields are shared by open, close and I/O; UsbCloseDevice sets the serial device,
     * device, connection and interface back to null together.
     */
    private static UsbManager m_usbManager = null;
    private static UsbDevice m_usbDevice = null;
    private static UsbDeviceConnection m_usbDeviceConnection = null;
    private static UsbInterface m_usbInterface = null;
    private static UsbSerialDevice m_serialDevice = null;

    /**
     * Ids that UsbOpenDevice matches against; both stay 0 until UsbSetSelectedDeviceID is called.
     */
    private static int m_sel_vid = 0;
    private static int m_sel_pid = 0;

    public  CaspBleClient() {
        m_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CASP CaspBleClient","Android SDK version " + android.os.Build.VERSION.SDK_INT);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Acquired without a timeout, so it keeps the screen on, dimmed, until onDestroy releases
        // it.
        m_screen_dim_wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CaspBleClient::DimWakelockTag");
        m_screen_dim_wl.acquire();
    }

    @Override
    public void onDestroy() {
        // Releases the lock that onCreate acquired, so a recreated activity holds only its own.
        if (m_screen_dim_wl != null && m_screen_dim_wl.isHeld()) m_screen_dim_wl.release();
        super.onDestroy();
    }

    /**
     * The LocationListener callbacks are empty, so location updates delivered here have no effect.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public static void ShowToast(final byte[] utf8_str, final int duration) {

        // new String(byte[]) uses the platform default charset, which is UTF-8 on Android,
        // matching the parameter name.
        final String str = new String(utf8_str);
        // Toasts must be shown on the UI thread, so the call is posted there; the method can
        // return before the toast is shown.
        m_instance.runOnUiThread(() -> Toast.makeText(m_instance.getApplicationContext(),
                                                                        str,
                                                                        duration)
                                                                        .show()
        );
    }

    public static int UsbGetDeviceCount() {
        // Each USB method fetches UsbManager again and stores it in the shared field.
        m_usbManager = (UsbManager)m_instance.getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> deviceList = m_usbManager.getDeviceList();

        return deviceList.size();
    }

    /**
     * Counts through the device map in iteration order and returns the id at position dev_idx.
     * Callers read a device's vid and pid with two calls using the same index. With two devices,
     * dev_idx 2 or -1 never matches, so it returns 0.
     */
    public static int UsbGetDeviceID(int dev_idx, boolean get_pid) {
        int ret_id = 0, idx = 0;
        m_usbManager = (UsbManager)m_instance.getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> deviceList = m_usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while(deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            if(idx == dev_idx) {
                if(get_pid) ret_id = device.getProductId();
                else ret_id = device.getVendorId();
                break;
            }
            idx++;
        }

        return ret_id;
    }

    /**
     * Only records the pair; it takes effect on the next UsbOpenDevice.
     */
    public static void UsbSetSelectedDeviceID(int vid, int pid) {
        m_sel_vid = vid;
        m_sel_pid = pid;
    }


    /**
     * Closes any open device first, then tries each device whose ids match the selection. It
     * returns after the first device that has bulk IN/OUT endpoints, permission, an open
     * connection, a claimed interface and a serial port that opened. If no device gets that far,
     * the method ends with every USB field null except possibly m_usbDevice. Data bits (8) and
     * stop bits (1) are fixed, and parity is passed unchanged to setParity.
     */
    public static void UsbOpenDevice(int baud_rate, int parity, int flow_ctrl) {
        UsbCloseDevice();

        m_usbManager = (UsbManager)m_instance.getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> deviceList = m_usbManager.getDeviceList();

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Log.d("CASP UsbOpenDevice()","function start..");

        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();

            // check device vendor and product id
            if(device.getVendorId() != m_sel_vid || device.getProductId() != m_sel_pid) {
                continue;
            }

            Log.d("CASP UsbOpenDevice()","vid and pid matched");

            // confirm that the identified device has interfaces with a properly
            // set-up set of endpoints with directions in and out
            m_usbInterface = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbif = device.getInterface(i);
                UsbEndpoint tOut = null;
                UsbEndpoint tIn = null;

                int tEndpointCnt = usbif.getEndpointCount();
                // A bulk IN and bulk OUT pair needs at least two endpoints.
                if (tEndpointCnt < 2) {
                    // not enough endpoints then continue to next interface
                    continue;
                }

                // grab endpoints
                for (int j = 0; j < tEndpointCnt; j++) {
                    // If an interface has several bulk endpoints in one direction, the last one
                    // wins.
                    if (usbif.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (usbif.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                            tOut = usbif.getEndpoint(j);
                        } else if (usbif.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                            tIn = usbif.getEndpoint(j);
                        }
                    }
                }
                if ((tOut == null) || (tIn == null)) {
                    // Either IN or OUT not present, so continue to next interface
                    continue;
                }

                // once past the above to this point then set the interface and stop looking
                m_usbInterface = usbif;
                Log.d("CASP UsbOpenDevice()","got matching interface");
                break;
            }

            if(m_usbInterface == null) {
                // looked at all interfaces and did not find a set of matching endpoints
                continue;
            }

            // kick off the connection process to the device if not already there
            UsbDeviceConnection tmpConnection = null;
            // requestPermission shows the user prompt asynchronously and is not waited on. The
            // method returns with nothing open and must be called again after permission is
            // granted. The break also skips any later matching devices.
            if(!m_usbManager.hasPermission(device)) {
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(m_instance, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);
                // if it does not have permission, request it if possible
                m_usbManager.requestPermission(device, mPermissionIntent);
                m_usbInterface = null;
                Log.w("CASP UsbOpenDevice()","interface failed to get permissions. aborting.");
                break; // fail out of update if didn't have permissions
            }

            Log.d("CASP UsbOpenDevice()","got permissions. opening device");

            try {
                tmpConnection = m_usbManager.openDevice(device);
                if (tmpConnection == null) {
                    Log.w("CASP UsbOpenDevice() failed", "failed with exception");
                    // A null connection means the device could not be opened, so the next device
                    // is tried.
                    continue;
                }
                else {
                    Log.d("CASP UsbOpenDevice()","openDevice() != null");
                    // Passing true as the force argument lets the claim detach a kernel driver
                    // that is bound to the interface.
                    if (tmpConnection.claimInterface(m_usbInterface, true)) {
                        Log.d("CASP UsbOpenDevice()","claimInterface() == true");
                        m_usbDeviceConnection = tmpConnection;
                        m_usbDevice = device;
                        // Instance UsbSerial interface
                        m_serialDevice = UsbSerialDevice.createUsbSerialDevice(device, tmpConnection);
                        if (m_serialDevice != null) {
                            Log.d("CASP UsbOpenDevice()","createUsbSerialDevice() != null");
                            // Synchronous mode is what syncWrite and syncRead in UsbSendData and
                            // UsbRecvData use.
                            if (m_serialDevice.syncOpen()) {
                                Log.d("CASP UsbOpenDevice()","syncOpen() == true");
                                m_serialDevice.setBaudRate(baud_rate);
                                m_serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                m_serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                m_serialDevice.setParity(parity);
                                // flow_ctrl 1 sets RTS/CTS and then DSR/DTR, 2 selects XON/XOFF,
                                // and any other value turns flow control off.
                                if (flow_ctrl == 1) {
                                    m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_RTS_CTS);
                                    m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_DSR_DTR);
                                }
                                else if(flow_ctrl == 2){
                                    m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_XON_XOFF);
                                }
                                else {
                                    m_serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                }
                                Log.d("CASP UsbOpenDevice()","usb device open success");
                                return; // EXIT HERE

                            } else {
                                Log.w("CASP UsbOpenDevice() failed","syncOpen failed");
                            }
                        }
                        else {
                            Log.w("CASP UsbOpenDevice() failed","createUsbSerialDevice returned null");
                        }
                    }
                    else {
                        Log.w("CASP UsbOpenDevice() failed","claimInterface returned null");
                    }
                    // reset the connection things since an error has occurred
                    if(m_serialDevice != null) {
                        m_serialDevice.syncClose();
                        m_serialDevice = null;
                    }
                    if(tmpConnection != null) tmpConnection.close();
                    m_usbDeviceConnection = null;
                    m_usbInterface = null;
                }

            } catch (Exception ex) {
                Log.w("CASP UsbOpenDevice() error","openDevice() exception");
                // reset the connection things, as on the error paths above
                m_serialDevice = null;
                if(tmpConnection != null) tmpConnection.close();
                m_usbDevice = null;
                m_usbDeviceConnection = null;
                m_usbInterface = null;
                continue; // move on to the next device if had an exception
            }

        }
    }

    /**
     * Reports open only when a connection exists with a descriptor above -1 (a closed connection
     * reports -1), a serial device exists, and the library supports m_usbDevice.
     */
    public static boolean UsbIsDeviceOpen() {
        boolean isConnected = false;

        if ((m_usbDeviceConnection != null) && (m_usbDeviceConnection.getFileDescriptor() > -1)) {
            if (m_serialDevice != null) {
                if (UsbSerialDevice.isSupported(m_usbDevice)) {
                    isConnected = true;
                }
            }
        }

        return isConnected;
    }

    /**
     * Each close is null-guarded, so calling it with nothing open only resets the fields.
     */
    public static void UsbCloseDevice() {

            if(m_serialDevice != null) m_serialDevice.syncClose();
            if(m_usbDeviceConnection != null) m_usbDeviceConnection.close();

            m_serialDevice = null;
            m_usbDevice = null;
            m_usbDeviceConnection = null;
            m_usbInterface = null;
    }

    public static int UsbSendData(byte[] data, int timeout) {
        // -1 signals a closed device; otherwise the result is whatever syncWrite returns for the
        // timeout given.
        if(!UsbIsDeviceOpen()) return -1;

        return m_serialDevice.syncWrite(data, timeout);
    }

    public static int UsbRecvData(byte[] buffer, int timeout) {
        // Reads into buffer from its start; -1 for a closed device, otherwise syncRead's result.
        if(!UsbIsDeviceOpen()) return -1;

        return m_serialDevice.syncRead(buffer, timeout);
    }

    public static void UsbSetDTR(boolean val) {
        // Ignored without error when no device is open; the same applies to UsbSetRTS.
        if(UsbIsDeviceOpen()) m_serialDevice.setDTR(val);
    }

    public static void UsbSetRTS(boolean val) {
        if(UsbIsDeviceOpen()) m_serialDevice.setRTS(val);
    }
}

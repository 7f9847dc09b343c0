// Small working replacement for the USB serial library's device class, written from CaspBleClient's
// calls: a USB CDC ACM (standard serial class) port over the connection that the caller opened.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialDevice {

    private static final int CDC_REQUEST_TYPE = 0x21; // class request, host to interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final int controlIndex;
    private UsbEndpoint inEndpoint, outEndpoint;
    private UsbRequest inRequest;

    private int baudRate = 9600, stopBits = UsbSerialInterface.STOP_BITS_1, parity = 0,
            dataBits = UsbSerialInterface.DATA_BITS_8;
    private boolean dtr, rts;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
        dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
        // Class requests go to the communication interface, or to the data interface without one.
        UsbInterface comm = findInterface(device, UsbConstants.USB_CLASS_COMM);
        controlIndex = (comm != null ? comm : dataInterface).getId();
    }

    private static UsbInterface findInterface(UsbDevice device, int usbClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == usbClass) return device.getInterface(i);
        }
        return null;
    }

    public static boolean isSupported(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null;
    }

    /** Returns null for a device that has no CDC data interface. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return isSupported(device) ? new UsbSerialDevice(device, connection) : null;
    }

    /** Claims the data interface, finds its bulk endpoints and readies the request for reads. */
    public boolean syncOpen() {
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = endpoint;
            else outEndpoint = endpoint;
        }
        if (inEndpoint == null || outEndpoint == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        inRequest = new UsbRequest();
        return inRequest.initialize(connection, inEndpoint);
    }

    public void syncClose() {
        if (inRequest != null) inRequest.close();
        inRequest = null;
        connection.releaseInterface(dataInterface);
    }

    public int syncWrite(byte[] buffer, int timeout) {
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    /** Returns the count of bytes received into buffer, 0 when none came within timeout. */
    public int syncRead(byte[] buffer, int timeout) {
        ByteBuffer received = ByteBuffer.wrap(buffer);
        if (!inRequest.queue(received)) return -1;
        try {
            connection.requestWait(timeout);
        } catch (TimeoutException e) {
            inRequest.cancel();
            return 0;
        }
        return received.position();
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /** Takes CDC's parity code: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /** CDC ACM has no request for flow control, so nothing reaches the device. */
    public void setFlowControl(int flowControl) {
    }

    public void setDTR(boolean state) {
        dtr = state;
        setControlLineState();
    }

    public void setRTS(boolean state) {
        rts = state;
        setControlLineState();
    }

    private void setLineCoding() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        connection.controlTransfer(CDC_REQUEST_TYPE, SET_LINE_CODING, 0, controlIndex, coding,
                coding.length, CONTROL_TIMEOUT);
    }

    private void setControlLineState() {
        int lines = (dtr ? 1 : 0) | (rts ? 2 : 0);
        connection.controlTransfer(CDC_REQUEST_TYPE, SET_CONTROL_LINE_STATE, lines, controlIndex,
                null, 0, CONTROL_TIMEOUT);
    }
}

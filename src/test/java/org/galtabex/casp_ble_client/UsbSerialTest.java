/*
 * Exercises CaspBleClient's static USB serial calls under Robolectric: listing devices, opening
 * one by vendor and product ID, sending, receiving, setting DTR and RTS, and closing. Each test
 * builds fake devices with device() and registers them with the shadow UsbManager, with or without
 * permission. It then calls CaspBleClient and inspects what reached the connection.
 * RecordingConnection keeps what it saw in static fields, which the assertions read afterwards.
 */
package org.galtabex.casp_ble_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Installs RecordingConnection as the shadow of every UsbDeviceConnection created during these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialTest.RecordingConnection.class)
public class UsbSerialTest {

    /** Robolectric's connection, recording the CDC class requests that it otherwise drops. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /**
         * The connection that made the last control transfer. It is set only once an open has sent
         * a request, and tests use it to read sent bytes and to feed received ones.
         */
        static RecordingConnection latest;
        static byte[] lineCoding;
        static int lineState;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            latest = this;
            // 0x20 is CDC SET_LINE_CODING. The buffer is cloned so that later reuse of the
            // caller's array cannot change the recorded bytes.
            if (request == 0x20) lineCoding = buffer.clone();
            // 0x22 is CDC SET_CONTROL_LINE_STATE, whose line bits travel in the value argument,
            // not in a data buffer.
            if (request == 0x22) lineState = value;
            // Returning length tells the caller that the whole transfer succeeded.
            return length;
        }
    }

    private static final int VID = 0x1234, PID = 0x0001;
    private static final int CDC_DATA = UsbConstants.USB_CLASS_CDC_DATA;

    private ShadowUsbManager usb;

    @Before
    public void start() throws Exception {
        // Static fields outlive a test, so lineCoding is cleared here;
        // openLeavesUnusableDevicesClosed relies on it staying null.
        RecordingConnection.lineCoding = null;
        CaspBleClientTest.launch();
        Context context = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Builds a device with one configuration holding one interface of the given class, each
     * endpoint bulk with 64-byte packets. Address bit 0x80 marks IN, so 0x81 is IN and 0x02 is
     * OUT.
     */
    private static UsbDevice device(int pid, int interfaceClass, int... endpointAddresses) {
        UsbEndpoint[] endpoints = new UsbEndpoint[endpointAddresses.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = new UsbEndpoint(endpointAddresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        UsbInterface data = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        data.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {data});
        // The device path includes the product ID, so each fake device gets its own path.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + pid, VID, pid, 0, 0, 0, "maker", "port", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private void openCdcDevice() {
        // The true argument grants permission for the device.
        usb.addOrUpdateUsbDevice(device(PID, CDC_DATA, 0x81, 0x02), true);
        CaspBleClient.UsbSetSelectedDeviceID(VID, PID);
        // Per the assertion in openSendsLineCodingToPermittedCdcDevice, these arguments give
        // 115200 baud, one stop bit (code 0) and even parity (code 2).
        CaspBleClient.UsbOpenDevice(115200, 2, 0);
    }

    @Test
    public void listsAttachedDevicesByIndex() {
        usb.addOrUpdateUsbDevice(device(1, CDC_DATA, 0x81, 0x02), true);
        // The device without permission is still counted, so listing does not depend on
        // permission.
        usb.addOrUpdateUsbDevice(device(2, CDC_DATA, 0x81, 0x02), false);

        assertEquals(2, CaspBleClient.UsbGetDeviceCount());
        // A set is used because the order in which the manager lists devices is not fixed. Each
        // entry pairs the vendor ID (false) with the product ID (true) for one index.
        Set<String> ids = Set.of(
                CaspBleClient.UsbGetDeviceID(0, false) + ":" + CaspBleClient.UsbGetDeviceID(0, true),
                CaspBleClient.UsbGetDeviceID(1, false) + ":" + CaspBleClient.UsbGetDeviceID(1, true));
        assertEquals(Set.of(VID + ":1", VID + ":2"), ids);
        // Index 2 is past the two devices, and the ID returned for it is 0.
        assertEquals(0, CaspBleClient.UsbGetDeviceID(2, false));
    }

    @Test
    public void openSendsLineCodingToPermittedCdcDevice() {
        openCdcDevice();

        assertTrue(CaspBleClient.UsbIsDeviceOpen());
        // 115200 baud little-endian, 1 stop bit, even parity, 8 data bits
        assertArrayEquals(new byte[] {0x00, (byte) 0xC2, 0x01, 0x00, 0, 2, 8}, RecordingConnection.lineCoding);
    }

    @Test
    public void openLeavesUnusableDevicesClosed() {
        usb.addOrUpdateUsbDevice(device(1, CDC_DATA, 0x81, 0x02), false); // no permission
        usb.addOrUpdateUsbDevice(device(2, CDC_DATA, 0x81, 0x82), true); // no bulk OUT
        usb.addOrUpdateUsbDevice(device(3, UsbConstants.USB_CLASS_VENDOR_SPEC, 0x81, 0x02), true);

        // Each device fails for a different reason, and pid 4 matches no device at all; the
        // selection must stay closed in every case.
        for (int pid : new int[] {1, 2, 3, 4}) { // 4 matches no device
            CaspBleClient.UsbSetSelectedDeviceID(VID, pid);
            CaspBleClient.UsbOpenDevice(9600, 0, 0);
            assertFalse("pid " + pid, CaspBleClient.UsbIsDeviceOpen());
        }
        // Null shows that no line coding was sent for any of the attempts.
        assertNull(RecordingConnection.lineCoding);
    }

    @Test
    public void sendDeliversBytesToDevice() throws Exception {
        openCdcDevice();

        assertEquals(3, CaspBleClient.UsbSendData(new byte[] {'A', 'T', '\r'}, 100));
        byte[] received = new byte[3];
        // Reads back the bytes that the bulk write pushed through the shadow connection.
        RecordingConnection.latest.readOutgoingData(received);
        assertArrayEquals(new byte[] {'A', 'T', '\r'}, received);
    }

    @Test
    public void receiveReturnsDeviceBytesAndCount() {
        openCdcDevice();

        // Queues bytes on the shadow connection for the next bulk read to return.
        RecordingConnection.latest.writeIncomingData(new byte[] {'O', 'K'});
        byte[] buffer = new byte[2];
        assertEquals(2, CaspBleClient.UsbRecvData(buffer, 100));
        assertArrayEquals(new byte[] {'O', 'K'}, buffer);
    }

    @Test
    public void dtrAndRtsSendBothLinesState() {
        openCdcDevice();

        // DTR is bit 0 and RTS is bit 1. Setting DTR gives 1, adding RTS gives 1|2 = 3, and
        // clearing DTR leaves 2, so each call sends both lines.
        CaspBleClient.UsbSetDTR(true);
        assertEquals(1, RecordingConnection.lineState);
        CaspBleClient.UsbSetRTS(true);
        assertEquals(3, RecordingConnection.lineState);
        CaspBleClient.UsbSetDTR(false);
        assertEquals(2, RecordingConnection.lineState);
    }

    @Test
    public void closedDeviceRefusesSendAndReceive() {
        openCdcDevice();

        CaspBleClient.UsbCloseDevice();
        assertFalse(CaspBleClient.UsbIsDeviceOpen());
        // After close, both send and receive return -1 instead of reaching the connection.
        assertEquals(-1, CaspBleClient.UsbSendData(new byte[] {1}, 100));
        assertEquals(-1, CaspBleClient.UsbRecvData(new byte[1], 100));
    }
}

// Small replacement for the USB serial library's interface, written from CaspBleClient's calls:
// only the settings it passes. Data and stop bits hold USB CDC's own SET_LINE_CODING codes.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;

    int FLOW_CONTROL_OFF = 0;
    int FLOW_CONTROL_RTS_CTS = 1;
    int FLOW_CONTROL_DSR_DTR = 2;
    int FLOW_CONTROL_XON_XOFF = 3;
}

/*
 * Shared constants: status strings, some of which the Bluetooth connection thread sends as the obj
 * of Handler messages, and pairs of request and reply type codes. In each pair the reply code is
 * the request code plus 0x80.
 */
package com.belrevia.bto.toozotaupdater;

public class AppConstants {

  public static final String DEVICE_NAME_EXTRA_MESSAGE = "DeviceName";
  public static final String BLUETOOTH_DEVICE_EXTRA_MESSAGE = "BluetoothDevice";

  public static final String BT_CONNECTION_RETRY = "CONNECTION RETRY";        // Bluetooth connection attempt failed, retry
  public static final String BT_CONNECTED        = "CONNECTED";               // Bluetooth connection succeeded
  public static final String BT_CONNECTION_FAILED= "CONNECTION FAILED";       // Bluetooth connection attempt failed
  public static final String BT_DISCONNECTED     = "DISCONNECTED";            // Bluetooth device disconnected
  public static final String BT_RECEIVE_ERROR    = "RECEIVE ERROR";           // Receive error
  public static final String BT_FLASHING_FAILED  = "BT FLASHING FAILED";      // Bluetooth flashing failed
  public static final String BT_FLASHING_OK      = "BT FLASHING OK";          // Bluetooth flashing succeeded
  public static final String BT_FLASHING_TIMEOUT_REFRESH = "BT FLASHING TIMEOUT REFRESH";
  public static final String WAITING_TIMEOUT     = "WAITING TIMEOUT";

  public static final byte MODE_REQ = (byte) 0x40;
  /**
   * Adding 0x80 sets the top bit, so 0x40 becomes 0xC0. As a signed Java byte that is -64, so
   * compare these codes as bytes, never against an int literal such as 0xC0.
   */
  public static final byte MODE_RESP = (byte) (0x80 + MODE_REQ);

  public static final byte WRITE_REQ = (byte) 0x41;
  public static final byte WRITE_RESP = (byte) (0x80 + WRITE_REQ);

  public static final byte UNPAIR_REQ = (byte) 0x51;
  public static final byte UNPAIR_RESP = (byte) (0x80 + UNPAIR_REQ);

  public static final byte DEVICE_INFO_REQ = (byte) 0x52;
  public static final byte DEVICE_INFO_RESP = (byte) (0x80 + DEVICE_INFO_REQ);

  public static final byte BOOTLOADER_WRITE_REQ = (byte) 0x60;
  public static final byte BOOTLOADER_WRITE_RESP = (byte) (0x80 + BOOTLOADER_WRITE_REQ);

}

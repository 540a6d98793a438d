package com.belrevia.bto.toozotaupdater.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.belrevia.bto.lib.protocol.message.BluetoothMessage;
import com.belrevia.bto.lib.protocol.message.BluetoothMessageType;
import com.belrevia.bto.toozotaupdater.AppConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import timber.log.Timber;

/**
 * Thread that connects to a device over SPP with retries, then reads framed messages and forwards
 * each one to the handler; status strings from AppConstants are sent on the same handler.
 */
public class BluetoothConnection extends Thread {
  // Maximum 1 megabyte.
  private final int MAX_DATA_LENGTH = 1000000;
  /**
   * Up to 5 connect attempts, 5 s apart, so a failing device is reported after about 20 s of
   * sleeping plus the connect time.
   */
  private final int MAX_CONNECTION_RETRY_COUNT = 5;
  private final long RETRY_TIMEOUT = 5000;
  private boolean         mConnectionTimedOut = false;
  private Handler         mBTHandler;
  private BluetoothDevice mBTDevice;
  private BluetoothSocket mBtSocket;
  private DataInputStream mReader;
  private DataOutputStream mWriter;
  // Standard SPP UUID.
  private final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public BluetoothConnection(BluetoothDevice bluetoothDevice, Handler BTHandler) {
    Timber.tag(getClass().getSimpleName());
    this.mBTHandler = BTHandler;
    this.mBTDevice = bluetoothDevice;
    this.mBtSocket = getBluetoothSocket();
  }

  private BluetoothSocket getBluetoothSocket() {
    BluetoothSocket tmp = null;                	// Get a BluetoothSocket to connect with the given BluetoothDevice.

    try {
      Timber.i("SPP connection");
      // Each new socket resets the timeout flag, so a timeout set before a retry's socket was
      // created is cleared.
      mConnectionTimedOut = false;
      tmp = mBTDevice.createRfcommSocketToServiceRecord(SPP_UUID);
    } catch (IOException e) {
      Timber.e(e, "Socket's create() method failed");
    }

    return tmp;
  }

  private void closeBluetoothSocket() {
    try {
      if (mBtSocket != null) mBtSocket.close();
    } catch (IOException ce) {
      Timber.e(ce, "Could not close the client socket");
    }
  }

  public void setConnectionTimedOut(boolean timedOut) {
    mConnectionTimedOut = timedOut;
  }

  @Override
  public void run() {
    boolean connected = false;

    // Make a connection to the BluetoothSocket with retry.
    for (int retry = 0; retry < MAX_CONNECTION_RETRY_COUNT; retry++) {
      try {
        // No socket could be created (such as with Bluetooth off): a failed attempt like any other.
        if (mBtSocket == null) throw new IOException("No socket");
        // This is a blocking call and will only return on a successful connection or an exception.
        mBtSocket.connect();
        connected = true;
        break;
      } catch (IOException connectException) {
        // A timeout set from outside makes the thread end quietly, with no failure message sent to
        // the handler.
        if (mConnectionTimedOut) {
          return;   // Already timed out, should end this attempt.
        }

        // Unable to connect; try again.
        Timber.w("Unable to connect. Retrying...");

        try {
          // Close current socket and get a new one.
          closeBluetoothSocket();

          // A socket whose connect() failed cannot be reused, so a fresh one is created for the
          // next attempt.
          mBtSocket = getBluetoothSocket();

          // Send a connection attempt failed message to the BTHandler.
          sendBTConnectionResponse(AppConstants.BT_CONNECTION_RETRY);

          // Sleep and retry.
          Thread.sleep(RETRY_TIMEOUT);
        } catch (InterruptedException e) {
          Timber.w(e, "Interrupted");
          // Give up connecting when interrupted.
          break;
        }
      }
    }

    if (!connected) {
      Timber.e("Unable to connect.");

      // Close the socket and notify BTHandler.
      closeBluetoothSocket();

      // Send a connection attempt failed message to the BTHandler.
      sendBTConnectionResponse(AppConstants.BT_CONNECTION_FAILED);

      return;
    }

    try {
      // Create a DataOutputStream with Bluetooth.
      mWriter = new DataOutputStream(mBtSocket.getOutputStream());
    } catch (IOException e) {
      Timber.e("Failed to get writer for bluetooth: %s", e.toString());

      // Send a connection attempt failed message to the BTHandler.
      sendBTConnectionResponse(AppConstants.BT_CONNECTION_FAILED);

      return;
    }

    // Create a DataInputStream with Bluetooth.
    try {
      mReader = new DataInputStream(mBtSocket.getInputStream());
    } catch (IOException e) {
      Timber.e("Failed to get reader for bluetooth: %s", e.toString());

      // Send a connection attempt failed message to the BTHandler.
      sendBTConnectionResponse(AppConstants.BT_CONNECTION_FAILED);

      return;
    }

    // Send connection success to the BTHandler.
    Timber.i("Bluetooth connection succeeded");
    sendBTConnectionResponse(AppConstants.BT_CONNECTED);

    // Keep listening to the InputStream while connected
    while (mReader != null) {
      try {
        // Read from the InputStream.
        byte startFlag = mReader.readByte();
        int messageId = mReader.readInt();
        byte messageType = mReader.readByte();
        long timestamp = mReader.readLong();
        // Read unsigned, so sizes of 0x8000 and above stay positive.
        int jsonSize = mReader.readUnsignedShort();

        // Sizes are checked before the arrays are allocated, so a corrupt length cannot force a
        // huge allocation.
        if (checkAndEmptyBluetoothBufferFailed(jsonSize)) {
          throw new IOException("Invalid json size");
        }

        int payloadSize = mReader.readInt();

        if (checkAndEmptyBluetoothBufferFailed(payloadSize)) {
          throw new IOException("Invalid payload size");
        }

        byte[] jsonData = new byte[jsonSize];
        mReader.readFully(jsonData, 0, jsonSize);

        byte[] payloadData = new byte[payloadSize];
        mReader.readFully(payloadData, 0, payloadSize);

        byte endFlag = mReader.readByte();

        BluetoothMessage bluetoothMessage = new BluetoothMessage(startFlag, messageId, messageType, timestamp, (short)jsonSize, jsonData, payloadSize, payloadData, endFlag);

        String jsonString = jsonSize != 0 ? new String(jsonData, StandardCharsets.UTF_8) : "-";

        Timber.d("Received bluetooth message (%s, id: %d, type: 0x%02X, timestamp: %d, jsonSize: %d, json: %s, payloadSize: %d, payload: %s)",
                 getBluetoothMessageName(messageType), messageId, messageType, timestamp, jsonSize, jsonString, payloadSize, getPayloadAsString(payloadData));

        // Forward the message to the handler.
        Message msg = mBTHandler.obtainMessage();
        msg.obj = bluetoothMessage;
        if (!mBTHandler.sendMessage(msg)) {
          Timber.e("Error forwarding bluetooth message!");
        }
      } catch (EOFException e) {
        Timber.e("Bluetooth read failed: %s", e.toString());
        sendBTReceiveError();
        break;
      } catch (IOException e) {
        if (mReader != null) {
          Timber.e("Bluetooth IO failed: %s", e.toString());
          sendBTReceiveError();
        }
        break;
      }
    }
  }

  private String getBluetoothMessageName(byte messageType) {
    for (BluetoothMessageType type: BluetoothMessageType.values()) {
      if (type.getCode() == messageType) return type.getTypeName();
    }
    return "UNKNOWN";
  }

  private String getPayloadAsString(byte[] payloadData) {
    if (payloadData.length == 0) return "-";

    StringBuilder sb = new StringBuilder("0x ");
    // Only the first 20 bytes are logged; longer payloads end with "...".
    for (int i = 0; i < payloadData.length && i < 20; i++) {
      sb.append(String.format("%02X ", payloadData[i]));
    }

    if (payloadData.length > 20) {
      sb.append("...");
    }
    else {
      sb.setLength(sb.length() - 1);  // Remove trailing space.
    }

    return sb.toString();
  }

  /**
   * Returns true for a size outside 0..1,000,000, after dropping all bytes already buffered so
   * reading can start again at a later frame.
   */
  private boolean checkAndEmptyBluetoothBufferFailed(int dataSize) throws IOException {
    if (dataSize < 0 || dataSize > MAX_DATA_LENGTH) {
      // This really shouldn't happen, but may happen due to some malformed bluetooth message if the length is corrupted and this should be handy on debugging.
      Timber.e("Invalid data length: %s", dataSize);

      // Ignore the whole buffer.
      if (emptyBluetoothBuffer() != BluetoothMessage.END_FLAG) {
        Timber.e("End flag missing when clearing buffer");
      }

      return true;
    }

    return false;
  }

  private byte emptyBluetoothBuffer() throws IOException {
    // available() counts only the bytes already received, so part of a frame still in transit may
    // stay behind.
    int dataLength = mReader.available();
    if (dataLength > 0) {
      byte[] dummy = new byte[dataLength];
      mReader.readFully(dummy, 0, dataLength);
      return dummy[dataLength - 1];
    }
    else return 0;
  }

  // Send bluetooth connection message (CONNECTED, CONNECTION FAILED, etc) to the handler.
  private void sendBTConnectionResponse(String message) {
    Message msg = mBTHandler.obtainMessage();
    msg.obj = message;
    if (!mBTHandler.sendMessage(msg)) {
      Timber.e("Error sending bluetooth connection message!");
    }
  }

  // Send bluetooth connection message (receive error) to the handler.
  private void sendBTReceiveError() {
    Message msg = mBTHandler.obtainMessage();
    msg.obj = AppConstants.BT_RECEIVE_ERROR;
    if (!mBTHandler.sendMessage(msg)) {
      Timber.e("Error sending bluetooth error message!");
    }
  }

  /**
   * Closing the streams and socket makes the blocking read in run() fail, which stops that thread.
   */
  public void cancel() {
    try {
      if (mWriter != null) {
        mWriter.close();
        mWriter = null;
      }

      if (mReader != null) {
        mReader.close();
        mReader = null;
      }

      closeBluetoothSocket();
    } catch (IOException e) {
      Timber.e(e, "Could not close the bluetooth connection.");
    }
  }

  /**
   * Synchronized so writes from several threads cannot interleave inside one frame; it returns
   * false when no writer exists (not connected yet, or cancelled).
   */
  public synchronized boolean sendBluetoothMessage(BluetoothMessage message) {
    try {
      Timber.d("Bluetooth writing message: 0x%02X", message.getMessageType());

      if (mWriter != null) {
        mWriter.writeByte(message.getStartFlag());
        mWriter.writeInt(message.getMessageId());
        mWriter.writeByte(message.getMessageType());
        mWriter.writeLong(message.getTimestamp());
        // Both sizes are written before either body, in the order run() reads them.
        mWriter.writeShort(message.getJsonSize());
        mWriter.writeInt(message.getPayloadSize());

        if (message.getJsonSize() != 0) {
          mWriter.write(message.getJsonData());
        }
        if (message.getPayloadSize() != 0) {
          mWriter.write(message.getPayloadData());
        }

        mWriter.writeByte(message.getEndFlag());
        mWriter.flush(); // Ensure the data is sent immediately.
        return true;
      }

      return false;
    } catch (IOException e) {
      Timber.e("Bluetooth write failed: %s", e.toString());
      return false;
    }
  }
}

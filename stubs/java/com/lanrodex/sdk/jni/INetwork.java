package com.lanrodex.sdk.jni;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native SDK's INetwork, which can't be had here: the network services the
 * native side calls. Packets handed to onPacketReceived are kept per socket handle for the caller
 * that plays the native side.
 */
public abstract class INetwork {
  private final Map<Integer, ByteArrayOutputStream> received = new ConcurrentHashMap<>();

  public abstract int createTlsSocket(int socketHandle, String serverName, long port,
      boolean isPersistent);

  public abstract void destroyTlsSocket(int socketHandle);

  public abstract void flush(int socketHandle);

  public abstract byte[] getApplicationUUID();

  public abstract byte[] getCacheFolder();

  public abstract byte[] getCarrier();

  public abstract byte[] getCountry();

  public abstract byte[] getIpAddress(int index);

  public abstract byte[] getNetworkType();

  public abstract int getNumIpAddresses();

  public abstract void refreshIpAddresses();

  public abstract int upgradeToSsl(int socketHandle, String serverName);

  public abstract int writeData(int socketHandle, byte[] data);

  /** Keeps the first len bytes of data; not synchronized on this instance. */
  public void onPacketReceived(int socketHandle, byte[] data, int len) {
    received.computeIfAbsent(socketHandle, handle -> new ByteArrayOutputStream())
        .write(data, 0, len);
  }

  /** All bytes received so far for the handle. */
  public byte[] receivedData(int socketHandle) {
    ByteArrayOutputStream bytes = received.get(socketHandle);
    return bytes == null ? new byte[0] : bytes.toByteArray();
  }
}

/*
 * Backs the SDK's networking callbacks on Android. A static map keyed by the SDK's integer handle
 * holds SocketConnection objects: createTlsSocket opens a plain TCP connection, the first write
 * starts a reader and a writer thread, and upgradeToSsl stops those threads and restarts them over
 * TLS layered on the same socket. Incoming bytes return to the SDK through onPacketReceived on the
 * singleton, tagged with the handle. Device queries read the Context given by setContext and fall
 * back to empty or placeholder bytes without it, and IP addresses are served from the list last
 * filled by refreshIpAddresses.
 */
package app.lanrodex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.lanrodex.sdk.jni.INetwork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Queue;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Implements the INetwork interface to be used by the Lanrodex SDK.
 */
final class LanrodexNetwork extends INetwork {
  /**
   * Static, so it is shared through the singleton, and every access below holds the instance lock,
   * either as a synchronized method or as synchronized(this).
   */
  private static SparseArray<SocketConnection> sockets = new SparseArray<SocketConnection>();

  /**
   * Filled only by refreshIpAddresses; getNumIpAddresses and getIpAddress read this snapshot
   * without locking.
   */
  private final ArrayList<InetAddress> ipAddresses = new ArrayList<InetAddress>();
  private Context context;

  public static LanrodexNetwork getInstance() {
    return InstanceHolder.instance;
  }

  void setContext(Context context) {
    this.context = context;
  }

  private static final class InstanceHolder {
    private static LanrodexNetwork instance = new LanrodexNetwork();
  }

  @Override
  public int createTlsSocket(int socketHandle, String serverName, long port, boolean isPersistent) {
    SocketConnection connection;
    try {
      // The long port is narrowed to int, and the Socket constructor connects synchronously, so
      // this call blocks until it connects or fails.
      connection = new SocketConnection(socketHandle, serverName, (int) port, isPersistent);
    } catch (IOException ioe) {
      Logger.logThrowable(ioe);
      return -1;
    }
    // The connect runs outside the lock, so a slow connection does not hold up calls for other
    // handles; only the map insert is locked.
    synchronized (this) {
      sockets.put(socketHandle, connection);
    }
    return 0;
  }

  @Override
  public synchronized void destroyTlsSocket(int socketHandle) {
    // Closing joins the connection's threads while the instance lock is held, so other socket
    // calls wait until the shutdown finishes.
    SocketConnection connection = sockets.get(socketHandle);
    if (connection != null) {
      connection.close();
      sockets.remove(socketHandle);
    }
  }

  @Override
  public synchronized void flush(int socketHandle) {
    SocketConnection connection = sockets.get(socketHandle);
    if (connection != null) {
      // Flushes the TLS stream if one exists, otherwise the raw stream; messages still queued for
      // the writer thread are not written by this call.
      connection.flush();
    }
  }

  @Override
  public byte[] getApplicationUUID() {
    Context context = this.context;
    if (context != null) {
      InputStream in = null;
      FileInputStream fileIn = null;
      try {
        // A file that exists but holds fewer than 32 bytes or non-hex data is deleted, and the
        // method ends by returning an empty array.
        try {
          fileIn = context.openFileInput("lanrodex_uuid.txt");
          in = new BufferedInputStream(fileIn);

          byte[] buffer = new byte[32];
          // Only the first 32 bytes are examined, so a longer file whose start is valid hex is
          // still accepted.
          if (in.read(buffer) == 32 && StreamUtils.isHexString(buffer)) {
            return buffer;
          }
        } catch (FileNotFoundException fnfe) {
          // no stored UUID yet, so create and store one
          FileOutputStream fileOut = null;
          try {
            // randomUUID gives 36 characters; removing the four dashes leaves 32 lowercase hex
            // characters, which matches the length and hex check used when reading the file back.
            byte[] buffer = UUID.randomUUID().toString().replaceAll("-", "").getBytes();
            fileOut = context.openFileOutput("lanrodex_uuid.txt", Context.MODE_PRIVATE);
            fileOut.write(buffer);
            return buffer;
          } catch (Exception ex) {
            // A failure here is logged and falls through, so any file that was created is deleted
            // below and an empty array is returned.
            Logger.logThrowable(ex);
          } finally {
            StreamUtils.closeQuietly(fileOut);
          }
        }
      } catch (Exception ex) {
        Logger.logThrowable(ex);
      } finally {
        StreamUtils.closeQuietly(in, fileIn);
      }
    }

    // Reached whenever no valid identifier was returned; removing the file lets the next call
    // regenerate it.
    File uuidFile = new File(context == null ? null : context.getFilesDir(), "lanrodex_uuid.txt");
    if (uuidFile.exists() && !uuidFile.delete()) {
      Logger.print("failed to delete UUID file");
    }

    return new byte[]{};
  }

  @Override
  public byte[] getCacheFolder() {
    Context context = this.context;
    if (context != null) {
      File cacheDir = context.getCacheDir();
      return cacheDir.getAbsolutePath().getBytes();
    }
    // Without a Context the SDK gets the current directory as its cache folder.
    return ".".getBytes();
  }

  @Override
  public byte[] getCarrier() {
    Context context = this.context;
    if (context != null) {
      TelephonyManager telMan = (TelephonyManager)context.getSystemService(
          Context.TELEPHONY_SERVICE);
      if (telMan != null) {
        return telMan.getNetworkOperatorName().getBytes();
      }
    }
    return "".getBytes();
  }

  @Override
  public byte[] getCountry() {
    Context context = this.context;
    if (context != null) {
      TelephonyManager telMan = (TelephonyManager)context.getSystemService(
          Context.TELEPHONY_SERVICE);
      if (telMan != null) {
        return telMan.getNetworkCountryIso().getBytes();
      }
    }
    return "".getBytes();
  }

  @Override
  public byte[] getIpAddress(int index) {
    // An index at or past the count returns empty bytes rather than throwing; addresses are raw
    // bytes, 4 long for IPv4 and 16 for IPv6.
    if (index < ipAddresses.size()) {
      return ipAddresses.get(index).getAddress();
    }
    return "".getBytes();
  }

  @Override
  public byte[] getNetworkType() {
    Context context = this.context;
    if (context != null) {
      ConnectivityManager connMan = (ConnectivityManager)context.getSystemService(
          Context.CONNECTIVITY_SERVICE);
      if (connMan != null) {
        NetworkInfo networkInfo = connMan.getActiveNetworkInfo();
        if (networkInfo != null) {
          // The type name is lowercased, so WIFI becomes wifi; getActiveNetworkInfo is null when
          // there is no active network, which yields empty bytes.
          return networkInfo.getTypeName().toLowerCase().getBytes();
        }
      }
    }
    return "".getBytes();
  }

  @Override
  public int getNumIpAddresses() {
    return ipAddresses.size();
  }

  @Override
  public void refreshIpAddresses() {
    // Cleared before enumerating, so if listing interfaces fails the count drops to zero instead
    // of keeping old addresses; no filtering by interface state or address type is done.
    ipAddresses.clear();
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
           en.hasMoreElements(); ) {
        NetworkInterface networkInterface = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
             enumIpAddr.hasMoreElements(); ) {
          ipAddresses.add(enumIpAddr.nextElement());
        }
      }
    } catch (SocketException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public int upgradeToSsl(int socketHandle, String serverName) {
    // The lock is held through the whole upgrade, including the handshake, so other socket calls
    // on this instance wait until it completes.
    synchronized (this) {
      SocketConnection connection = sockets.get(socketHandle);
      if (connection != null) {
        // 1 means the handshake succeeded and new threads run over TLS; 0 covers both an unknown
        // handle and a failed upgrade.
        return connection.upgradeToTls(serverName) ? 1 : 0;
      }
    }
    return 0;
  }

  @Override
  public synchronized int writeData(int socketHandle, byte[] data) {
    SocketConnection connection = sockets.get(socketHandle);
    if (connection == null) {
      return -1;
    }

    // Success means the message was queued, not sent: the full length is reported at once and the
    // writer thread sends the bytes later.
    if (connection.write(data)) {
      return data.length;
    }

    return -1;
  }

  private static final class SocketConnection {
    /**
     * Used both as the socket read timeout and as the sleep after a read reports end of stream.
     */
    private final int timeoutMs = 2000;

    /**
     * Volatile because the worker threads poll it while close and upgradeToTls set it from the
     * caller's thread.
     */
    private volatile boolean closed;

    private final int id;
    private Socket socket;
    private InputStream rawInput;
    private OutputStream rawOutput;
    /**
     * Guarded by its own monitor: callers add and notify, and the writer thread waits on it and
     * removes one message at a time.
     */
    private final Queue<byte[]> writeQueue = new ArrayDeque<byte[]>();
    /**
     * Created by the first write and replaced by upgradeToTls.
     */
    private Thread readThread;
    private Thread writeThread;
    private SSLSocket tlsSocket;
    private InputStream tlsInput;
    private OutputStream tlsOutput;

    SocketConnection(int id, String host, int port, boolean isPersistent) throws IOException {
      this.id = id;
      this.socket = new Socket(host, port);
      this.socket.setKeepAlive(isPersistent);
      // The timeout makes a blocking read return every 2000 ms, so the reader thread can see the
      // closed flag.
      this.socket.setSoTimeout(timeoutMs);
      closed = false;
    }

    private Thread createReadThread(final InputStream inputStream) {
      return new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            byte[] buffer = new byte[4096];
            // Each outer pass delivers one chunk of at most 4096 bytes; the buffer is reused, and
            // the next read starts only after onPacketReceived returns.
            while (!closed && !Thread.currentThread().isInterrupted()) {
              int len = 0;
              // Repeats until a read returns data: a timeout retries at once, while -1 at end of
              // stream sleeps 2000 ms and then retries.
              while (len <= 0 && !closed && !Thread.currentThread().isInterrupted()) {
                try {
                  len = inputStream.read(buffer);
                  if (len < 0) {
                    Thread.sleep(timeoutMs);
                  }
                } catch (SocketTimeoutException ste) {
                  // a timeout just means no data yet, so read again
                  /* this logic intentionally left blank */
                } catch (InterruptedException ie) {
                  Logger.logThrowable(ie);
                  // Restores the interrupt flag that catching the exception cleared, which ends
                  // both loops.
                  Thread.currentThread().interrupt();
                }
              }

              // if the socket's been closed we're definitely done
              if (closed) return;

              // len is the byte count of this chunk; bytes in the buffer past len are left over
              // from earlier reads.
              LanrodexNetwork.getInstance().onPacketReceived(id, buffer, len);
            }
          } catch (IOException ioe) {
            Logger.logThrowable(ioe);
          }
        }
      });
    }

    private Thread createWriteThread(final OutputStream outputStream) {
      return new Thread(new Runnable() {
        @Override
        public void run() {
          byte[] outMessage = null;
          try {
            while (!closed) {
              synchronized (writeQueue) {
                // The loop re-checks after every wakeup or interruption; close and upgradeToTls
                // notify the queue to wake it.
                while (!closed && writeQueue.isEmpty()) {
                  try {
                    writeQueue.wait();
                  } catch (InterruptedException ie) {
                    // fall through to empty check
                  }
                }

                if (closed) return;
                // Removal happens inside the lock, so a concurrent add cannot interleave with it.
                outMessage = writeQueue.remove();
              }

              // if we have no data to write, just flush the socket and stop
              if (outMessage == null || outMessage.length == 0) {
                outputStream.flush();
                return;
              }

              // The same message is retried after a write timeout until it succeeds or the
              // connection is closed; any other IOException ends the thread.
              do {
                try {
                  outputStream.write(outMessage, 0, outMessage.length);
                  outputStream.flush();
                  break;
                } catch (SocketTimeoutException ste) {
                  /* this logic intentionally left blank */
                }
              } while (!closed);
            }
          } catch (IOException ioe) {
            Logger.logThrowable(ioe);
          }
        }
      });
    }

    void close() {
      try {
        // Set before waking the threads so that both loops see it on their next check.
        closed = true;

        // just make sure it's not just now putting itself to sleep on us
        synchronized (writeQueue) {
          writeQueue.notify();
        }

        if (readThread != null) {
          // The interrupt breaks the sleep after end of stream; a read that is blocking still runs
          // until its 2000 ms timeout before the thread exits.
          readThread.interrupt();
          readThread.join();
          readThread = null;
        }

        if (writeThread != null) {
          // The writer is only notified, not interrupted, so it exits once its queue wait wakes or
          // its current write finishes.
          writeThread.join();
          writeThread = null;
        }

        // The TLS streams and socket are closed before the raw ones they wrap.
        if (tlsOutput != null) {
          tlsOutput.close();
          tlsOutput = null;
        }

        if (tlsInput != null) {
          tlsInput.close();
          tlsInput = null;
        }

        if (tlsSocket != null) {
          tlsSocket.close();
          tlsSocket = null;
        }

        if (rawOutput != null) {
          rawOutput.close();
          rawOutput = null;
        }

        if (rawInput != null) {
          rawInput.close();
          rawInput = null;
        }

        if (socket != null) {
          socket.close();
          socket = null;
        }
      } catch (IOException ioe) {
        Logger.logThrowable(ioe);
      } catch (InterruptedException ie) {
        Logger.logThrowable(ie);
      }
    }

    void flush() {
      try {
        if (tlsOutput != null) {
          tlsOutput.flush();
        } else if (rawOutput != null) {
          rawOutput.flush();
        }
      } catch (IOException ioe) {
        Logger.logThrowable(ioe);
      }
    }

    boolean upgradeToTls(String serverName) {
      // stop the plain socket threads before switching to TLS
      closed = true;
      synchronized (writeQueue) {
        writeQueue.notify();
      }
      try {
        if (readThread != null) {
          // No interrupt is sent here, so the reader exits only after its current read times out,
          // which can add up to 2000 ms to the upgrade.
          readThread.join();
          readThread = null;
        }
        if (writeThread != null) {
          writeThread.join();
          writeThread = null;
        }
      } catch (InterruptedException ie) {
        Logger.logThrowable(ie);
        // On interruption closed stays true and the method reports failure without building the
        // TLS layer.
        return false;
      }
      // Reset only after both old threads have exited, so they cannot resume on the raw streams.
      closed = false;

      // Build the ssl socket.
      try {
        SSLSocketFactory factory = SSLContext.getDefault().getSocketFactory();
        // Wraps the already connected socket; passing false for autoClose means closing tlsSocket
        // leaves the underlying socket open, and close shuts it separately.
        tlsSocket = (SSLSocket)factory.createSocket(socket, serverName, socket.getPort(), false);
        // The handshake runs synchronously on the caller's thread, under the instance lock held by
        // upgradeToSsl.
        tlsSocket.startHandshake();

        tlsOutput = tlsSocket.getOutputStream();
        tlsInput = tlsSocket.getInputStream();
        readThread = createReadThread(tlsInput);
        writeThread = createWriteThread(tlsOutput);

        readThread.start();
        writeThread.start();

        return true;
      } catch (IOException ioe) {
        Logger.logThrowable(ioe);
      } catch (NoSuchAlgorithmException nsae) {
        Logger.logThrowable(nsae);
      }

      return false;
    }

    boolean write(byte[] message) {
      try {
        // The first write opens the raw streams and starts both threads; after a TLS upgrade
        // writeThread is already set, so later messages go to the TLS writer.
        if (writeThread == null) {
          rawOutput = socket.getOutputStream();
          rawInput = socket.getInputStream();
          readThread = createReadThread(rawInput);
          writeThread = createWriteThread(rawOutput);

          readThread.start();
          writeThread.start();
        }

        synchronized (writeQueue) {
          writeQueue.add(message);
          // Wakes the single writer thread waiting on this queue.
          writeQueue.notify();
        }

        return true;
      } catch (IOException ioe) {
        Logger.logThrowable(ioe);
      }

      return false;
    }
  }
}

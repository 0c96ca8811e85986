/*
 * Runs one tunnel session on its own thread. run opens a loopback server socket, starts the engine
 * process with the config, port and certificate, accepts the engine's single management
 * connection, and handles its lines until it closes. processLine answers holds, credential prompts
 * and NEED-OK requests, forwards tunnel settings to MoonVPNService, and maps STATE lines to
 * numbers for the StateListener, which must be set before run. stop and reconnect may come from
 * other threads; the object's lock guards the socket, process, writer and tun, and finish sends a
 * last state once the process has exited.
 */
package org.dorderio.moonvpn.core;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.dorderio.moonvpn.util.AppInfo;
import org.dorderio.moonvpn.util.LogUtils;

/**
 * Runs the tunnel engine (libopenvpn.so in the native library dir) on the filled config and speaks
 * OpenVPN's management protocol with it: the engine connects to 127.0.0.1:portLocal.
 */
public class VpnConnection implements Runnable {
  private final Context context;
  private final MoonVPNService service;
  private final String username;
  private final String password;
  private final String server;
  private final int port;
  private final File clientConf;
  private final File p12Cert;
  private final int portLocal;
  private StateListener stateListener;
  private ServerSocket serverSocket;
  private Process process;
  private PrintWriter management;
  private ParcelFileDescriptor tun;
  /**
   * Set by stop and checked at the start of run and again after the engine connects, so a stop at
   * any point ends the session.
   */
  private volatile boolean stopped = false;
  private boolean connected = false;
  /**
   * Nonzero once a failure has been reported here or by the service; finish then sends no further
   * state.
   */
  private int errorCode = 0;

  public VpnConnection(Context context, MoonVPNService service, String username, String password, String server,
                       int port, File clientConf, File p12Cert, int portLocal) {
    this.context = context;
    this.service = service;
    this.username = username;
    this.password = password;
    this.server = server;
    this.port = port;
    this.clientConf = clientConf;
    this.p12Cert = p12Cert;
    this.portLocal = portLocal;
  }

  public void setStateListener(StateListener stateListener) {
    this.stateListener = stateListener;
  }

  @Override
  public void run() {
    try {
      Socket socket;
      synchronized (this) {
        // A stop before run returns here, and finish still sends state 1 because errorCode is 0
        // and stopped is true.
        if (stopped) {
          return;
        }
        serverSocket = new ServerSocket();
      }
      try {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), portLocal));
        // If the engine does not connect within 60 seconds, accept throws and the session ends
        // through finish.
        serverSocket.setSoTimeout(60000);
        String engine = context.getApplicationInfo().nativeLibraryDir + "/libopenvpn.so";
        LogUtils.logDebug("starting engine for " + server + ":" + port);
        synchronized (this) {
          process = new ProcessBuilder(engine, "--config", clientConf.getAbsolutePath(), "--port", "" + port,
            "--pkcs12", p12Cert.getAbsolutePath())
            .redirectErrorStream(true)
            .redirectOutput(new File(context.getFilesDir(), AppInfo.ERROR_LOG))
            .start();
        }
        socket = serverSocket.accept();
      } finally {
        // Closing the server socket after the first accept lets only one management client in and
        // frees the port.
        serverSocket.close();
      }
      synchronized (this) {
        management = new PrintWriter(socket.getOutputStream(), true);
        // A stop that came before the writer existed could only destroy the process, so the engine
        // is also told to exit here.
        if (stopped) {
          send("signal SIGTERM");
        }
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
      String line;
      // readLine returns null when the engine closes the socket.
      while ((line = in.readLine()) != null) {
        processLine(line);
      }
      socket.close();
    } catch (Exception e) {
      // Any failure ends the session, including an exception thrown while parsing a malformed line
      // in processLine; finish still runs.
      LogUtils.logDebug("engine error: " + e.getMessage());
    } finally {
      finish();
    }
  }

  private void processLine(String line) {
    if (line.startsWith(">HOLD")) {
      // The engine waits on hold until released, so without this answer it never starts
      // connecting.
      send("hold release");
    } else if (line.startsWith(">PASSWORD:Verification Failed")) {
      // A failed login is reported at once as state 100 with code 102, and the nonzero code keeps
      // finish silent.
      errorCode = 102;
      stateListener.onStateChange(100, errorCode);
    } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
      send("username 'Auth' " + username);
      send("password 'Auth' " + password);
    } else if (line.startsWith(">STATE:")) {
      // A line such as ">STATE:12,CONNECTED,SUCCESS" leaves "12,CONNECTED,SUCCESS" after the
      // 7-character prefix, and field 1 is "CONNECTED".
      String name = line.substring(7).split(",", -1)[1];
      if ("CONNECTED".equals(name)) {
        connected = true;
        stateListener.onStateChange(4, 0);
      } else if ("RECONNECTING".equals(name)) {
        stateListener.onStateChange(6, 0);
      } else if ("EXITING".equals(name)) {
        stateListener.onStateChange(5, 0);
      } else {
        // Every other state name maps to 3.
        stateListener.onStateChange(3, 0);
      }
    } else if (line.startsWith(">NEED-OK:")) {
      // need is the text between the first two single quotes, and msg is everything after "MSG:",
      // split on single spaces; a line without them throws and ends the session.
      String need = line.substring(line.indexOf('\'') + 1, line.indexOf('\'', line.indexOf('\'') + 1));
      String msg = line.substring(line.indexOf("MSG:") + 4);
      String[] args = msg.split(" ");
      String answer = "ok";
      if ("IFCONFIG".equals(need)) {
        // IFCONFIG needs at least four values with an integer third, or this line throws.
        service.setLocalAddress(args[0], args[1], Integer.parseInt(args[2]), args[3]);
      } else if ("ROUTE".equals(need)) {
        service.addPushedRoute(args[0], args[1], args[2], args[3]);
      } else if ("DNSSERVER".equals(need)) {
        // DNSSERVER passes the whole MSG text rather than the split args.
        service.addDnsServer(msg);
      } else if ("PERSIST_TUN_ACTION".equals(need)) {
        // Here the reply is whatever string the service returns, in place of "ok".
        answer = service.getTunAction();
      } else if ("OPENTUN".equals(need)) {
        ParcelFileDescriptor pfd = service.establishTunnel();
        // errorCode 5 keeps finish from sending another state after the service's own report.
        if (pfd == null) {
          // the service has reported the failure already
          errorCode = 5;
          answer = "cancel";
        } else {
          // An earlier tun is closed before the new one replaces it, so only one descriptor stays
          // open.
          closeTun();
          tun = pfd;
        }
      }
      // Every NEED-OK gets an answer, unknown needs included, echoing the quoted name.
      send("needok '" + need + "' " + answer);
    }
  }

  /**
   * Drops the command while the engine has not yet connected. The method is synchronized so that
   * stop and the reader thread do not interleave lines.
   */
  private synchronized void send(String command) {
    if (management != null) {
      management.println(command);
    }
  }

  private void finish() {
    try {
      if (process != null) {
        // Because finish waits here, the last state is sent only after the engine process has
        // ended.
        process.waitFor();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    closeTun();
    // Three cases: no error, never connected and not stopped gives 100 with code 103; any other
    // case with no error gives 1; an error already reported gives nothing.
    if (errorCode == 0 && !connected && !stopped) {
      // the engine ended before it ever connected
      stateListener.onStateChange(100, 103);
    } else if (errorCode == 0) {
      stateListener.onStateChange(1, 0);
    }
  }

  private synchronized void closeTun() {
    if (tun != null) {
      try {
        tun.close();
      } catch (IOException e) {
        LogUtils.logDebug("tun close error " + e.getMessage());
      }
      tun = null;
    }
  }

  /**
   * With the writer up, the engine is asked to exit over management. Before that, the process is
   * killed and the server socket is closed so that a blocked accept throws and run ends. If
   * neither exists yet, only the flag is set, and run checks it later.
   */
  public synchronized void stop() {
    stopped = true;
    if (management != null) {
      send("signal SIGTERM");
    } else if (process != null) {
      process.destroy();
      try {
        serverSocket.close();
      } catch (IOException e) {
        LogUtils.logDebug("close error " + e.getMessage());
      }
    }
  }

  public void reconnect() {
    // Before the engine connects, send drops this signal.
    send("signal SIGUSR1");
  }
}

/*
 * Wraps Socket.connect so that every attempt is reported to NetworkStats. A success records the
 * address and the elapsed milliseconds. A failure records the address and the exception's simple
 * class name, then rethrows the exception.
 */
package com.xiaomi.stats.analytics;

import com.xiaomi.stats.analytics.model.ConnectionEvent;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketConnectTimer {
   public static void connect(Socket socket, SocketAddress remoteAddr) throws IOException {
      try {
         long startTime = System.currentTimeMillis();
         socket.connect(remoteAddr);
         NetworkStats.record(new ConnectionEvent(remoteAddr.toString(), System.currentTimeMillis() - startTime));
      } catch (IOException e) {
         NetworkStats.record(new ConnectionEvent(remoteAddr.toString(), e.getClass().getSimpleName()));
         throw e;
      }

   }

   /**
    * Same as connect but with a timeout in milliseconds, where 0 means wait indefinitely; an
    * expired timeout surfaces as SocketTimeoutException and is recorded under that name.
    */
   public static void connectWithTimeout(Socket socket, SocketAddress remoteAddr, int timeout) throws IOException {
      try {
         long startTime = System.currentTimeMillis();
         socket.connect(remoteAddr, timeout);
         NetworkStats.record(new ConnectionEvent(remoteAddr.toString(), System.currentTimeMillis() - startTime));
      } catch (IOException e) {
         NetworkStats.record(new ConnectionEvent(remoteAddr.toString(), e.getClass().getSimpleName()));
         throw e;
      }
   }
}

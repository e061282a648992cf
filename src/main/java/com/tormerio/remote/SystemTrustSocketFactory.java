/*
 * Supplies TLS sockets for Apache HTTP client connections, built from an SSLContext whose trust
 * managers come from the platform's default trust store. The keystore passed to the constructor
 * only goes to the superclass; both socket methods use this class's own SSLContext instead.
 */
package com.tormerio.remote;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SystemTrustSocketFactory extends SSLSocketFactory{
  /**
   * Each instance gets its own TLS context; getInstance may throw NoSuchAlgorithmException, which
   * the constructor declares.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public SystemTrustSocketFactory(KeyStore truststore)
  throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException {
  super(truststore);

  // Server certificates are checked against the platform's trusted CAs
  TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
  trustManagerFactory.init((KeyStore) null);

  // Null key managers mean no client certificate is offered; null randomness uses the default
  // source.
  sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port,
          boolean autoClose) throws IOException {
      return sslContext.getSocketFactory().createSocket(socket, host, port,
              autoClose);
  }

  @Override
  public Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
  }
}

// Stand-in for the VMOMI client library (outside code): the HTTP settings of clients.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl implements HttpConfiguration {

   private volatile KeyStore _trustStore;
   private volatile int _maxConnections;
   private volatile int _defaultMaxConnectionsPerRoute;
   private volatile int _timeoutMs;
   private volatile int _connectTimeoutMs;
   private volatile boolean _nonBlockingIo;
   private volatile ThumbprintVerifier _thumbprintVerifier;

   @Override
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   @Override
   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   @Override
   public int getMaxConnections() {
      return _maxConnections;
   }

   @Override
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   @Override
   public int getDefaultMaxConnectionsPerRoute() {
      return _defaultMaxConnectionsPerRoute;
   }

   @Override
   public void setDefaultMaxConnectionsPerRoute(int maxConnections) {
      _defaultMaxConnectionsPerRoute = maxConnections;
   }

   @Override
   public int getTimeoutMs() {
      return _timeoutMs;
   }

   @Override
   public void setTimeoutMs(int ms) {
      _timeoutMs = ms;
   }

   @Override
   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   @Override
   public void setConnectTimeoutMs(int ms) {
      _connectTimeoutMs = ms;
   }

   @Override
   public boolean getNonBlockingIo() {
      return _nonBlockingIo;
   }

   @Override
   public void setNonBlockingIo(boolean nonBlockingIo) {
      _nonBlockingIo = nonBlockingIo;
   }

   /**
    * The verifier is only kept: nothing reads it back, and no call in this stub checks a server
    * certificate, whereas the library consults it during the HTTPS handshake.
    */
   @Override
   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }
}

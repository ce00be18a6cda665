// Stand-in for the VMOMI client library (outside code): the HTTP settings of clients.
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public interface HttpConfiguration {

   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   int getMaxConnections();

   void setMaxConnections(int maxConnections);

   int getDefaultMaxConnectionsPerRoute();

   void setDefaultMaxConnectionsPerRoute(int maxConnections);

   int getTimeoutMs();

   void setTimeoutMs(int ms);

   int getConnectTimeoutMs();

   void setConnectTimeoutMs(int ms);

   boolean getNonBlockingIo();

   void setNonBlockingIo(boolean nonBlockingIo);

   void setThumbprintVerifier(ThumbprintVerifier verifier);
}

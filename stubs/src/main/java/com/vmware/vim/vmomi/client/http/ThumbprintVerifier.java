// Stand-in for the VMOMI client library (outside code): decides on a server certificate by its
// thumbprint.
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {

   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
         boolean trustedChain, boolean hostNameVerified) throws SSLException;
}

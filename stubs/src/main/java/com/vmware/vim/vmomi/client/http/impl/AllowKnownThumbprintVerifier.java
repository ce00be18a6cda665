// Stand-in for the VMOMI client library (outside code): accepts the given thumbprints only.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

public class AllowKnownThumbprintVerifier implements ThumbprintVerifier {

   private final String[] _thumbprints;

   public AllowKnownThumbprintVerifier(String[] thumbprints, String digestAlgorithm) {
      _thumbprints = thumbprints.clone();
   }

   @Override
   public Result verify(String thumbprint) {
      for (String known : _thumbprints) {
         if (known != null && known.equalsIgnoreCase(thumbprint)) {
            return Result.MATCH;
         }
      }
      return Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult,
         boolean trustedChain, boolean hostNameVerified) {
   }
}

package com.vmware.vise.vim.commons.mks.util;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that verifies the server's ssl certificate by thumbprint. It is
 * initialized with the thumbprints for the server's ssl certificate and has to be
 * passed to the vim client.
 */
public class SslThumbprintVerifier implements ThumbprintVerifier {

   /**
    * Accepts a server certificate only when its thumbprint exactly matches one of the configured
    * thumbprints.
    */
   private static final Log _logger = LogFactory
                                         .getLog(SslThumbprintVerifier.class);

   private String[] _thumbprints;

   /**
    * Returns the single configured thumbprint, or null if none or several are set.
    */
   public String getThumbprint() {
      // Both null and a multi-value array give null, so callers cannot tell those two cases apart
      // here.
      if (_thumbprints != null && _thumbprints.length == 1) {
         return _thumbprints[0];
      }
      return null;
   }

   public void setThumbprint(String thumbprint) {
      // Replaces any previously set list; a null argument gives a one-element array holding null.
      _thumbprints = new String[] { thumbprint };
   }

   public String[] getThumbprints() {
      return _thumbprints;
   }

   public void setThumbprints(String[] thumbprint) {
      // The array is kept as given, not copied, so later changes by the caller affect
      // verification.
      _thumbprints = thumbprint;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vim.vmomi.client.http.ThumbprintVerifier#verify(java.lang
    * .String)
    */
   @Override
   public Result verify(String thumbprint) {
      _logger.debug("Verifying the ssl certificate: " + thumbprint);
      // With no thumbprints configured, every certificate is a mismatch.
      if (_thumbprints != null) {
         for (String t : _thumbprints) {
            // Exact, case-sensitive comparison; a null entry in the array throws
            // NullPointerException here.
            if (t.equals(thumbprint)) {
               return Result.MATCH;
            }
         }
      }
      return Result.MISMATCH;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vim.vmomi.client.http.ThumbprintVerifier#onSuccess(java.
    * security.cert.X509Certificate[], java.lang.String,
    * com.vmware.vim.vmomi.
    * client.http.ThumbprintVerifier.Result, boolean, boolean)
    */
   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint,
                         Result verifyResult, boolean trustedChain,
                         boolean hostNameVerified) throws SSLException {
      // Only logs; it never throws, so it does not affect whether the connection is accepted.
      if (thumbprint != null && !thumbprint.equals("")) {
         _logger.debug("Ssl certificate is verified successfully: " + thumbprint);
      }
   }
}

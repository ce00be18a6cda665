// Stand-in for the VMOMI client library (outside code): a server certificate that is not trusted,
// with what a user needs to decide to trust it.
package com.vmware.vim.vmomi.core.exception;

import java.security.cert.X509Certificate;

public class CertificateValidationException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final X509Certificate[] _certificateChain;
   private final String _thumbprint;

   public CertificateValidationException(String message, X509Certificate[] certificateChain,
         String thumbprint, boolean hostNameVerified, Throwable cause) {
      super(message, cause);
      _certificateChain = certificateChain;
      _thumbprint = thumbprint;
   }

   public X509Certificate[] getCertificateChain() {
      return _certificateChain;
   }

   public String getThumbprint() {
      return _thumbprint;
   }
}

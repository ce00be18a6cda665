// Stand-in for the VMOMI client library (outside code): a server certificate that was refused,
// carried as PEM text.
package com.vmware.vim.vmomi.client.exception;

public class InvalidSslCertificateException extends SslException {

   private static final long serialVersionUID = 1L;

   private final String _content;

   public InvalidSslCertificateException(String message, String content) {
      super(message, null);
      _content = content;
   }

   public String getContent() {
      return _content;
   }
}

// Stand-in for the VMOMI client library (outside code): a failed TLS handshake.
package com.vmware.vim.vmomi.client.exception;

public class SslException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}

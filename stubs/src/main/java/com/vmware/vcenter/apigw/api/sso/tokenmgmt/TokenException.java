// Stand-in for the SSO library (outside code): a token that can't be had.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

public class TokenException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public TokenException(String message) {
      super(message);
   }
}

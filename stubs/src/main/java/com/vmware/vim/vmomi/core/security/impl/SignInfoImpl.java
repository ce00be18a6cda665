// Stand-in for the VMOMI client library (outside code): the token a call is signed with; the
// in-process transport sends no signature, so the key is not kept.
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public class SignInfoImpl {

   private final SamlToken _token;

   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      _token = token;
   }

   public SamlToken getToken() {
      return _token;
   }
}

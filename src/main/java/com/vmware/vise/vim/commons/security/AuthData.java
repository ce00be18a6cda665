package com.vmware.vise.vim.commons.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * The credentials for a server: a SAML token with its private key, or a user name and password.
 */
public class AuthData {

   private final SamlToken _token;
   private final PrivateKey _privateKey;
   private final String _userName;
   private final String _password;

   /**
    * No argument is checked; any of them may be null.
    */
   public AuthData(SamlToken token, PrivateKey privateKey, String userName, String password) {
      _token = token;
      _privateKey = privateKey;
      _userName = userName;
      _password = password;
   }

   /**
    * Null when the credentials are a user name and password.
    */
   public SamlToken getToken() {
      return _token;
   }

   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   public String getUserName() {
      return _userName;
   }

   public String getPassword() {
      return _password;
   }
}

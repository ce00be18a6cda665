package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenProvider;

import java.security.KeyStore;

/**
 * Mutable bag of login inputs; every field is volatile so values set on one thread are seen by
 * another without locking.
 */
public class LoginSpec {

   public volatile String userName;

   public volatile String password;

   public volatile String locale;

   public volatile String base64SspiToken;

   public volatile SsoDomain ssoDomain;

   public volatile String nodeId;

   public volatile TokenProvider tokenProvider;

   @Deprecated
   public volatile SamlTokenEx tokenEx;

   public volatile Class<?> vmodlVersion;

   public volatile ServiceEndpointEx[] endpoints;

   public volatile String serviceUrl;

   public volatile String thumbprint;

   public volatile String thumbprintDigestAlgorithm;

   public volatile String serviceGuid;

   // Flag to ignore backend certificate not being present in Java keystore
   public volatile boolean ignoreSslThumbprint = false;

   public volatile boolean isSingleServerLogin = false;

   /**
    * The session ticket of a VC instance from which the session needs to be
    * cloned.
    */
   public volatile String cloneSessionTicket;

   public volatile String sslTrustAnchor;

   public volatile KeyStore trustStore;

   public volatile boolean isSolutionUser;

   public volatile boolean allowThumbprintOnlyVerification = false;

}

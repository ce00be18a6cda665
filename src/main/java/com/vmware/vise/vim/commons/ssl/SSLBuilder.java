/*
 * Builds the TLS context for an outgoing connection to a server from settings gathered through
 * chained setters. buildSSLContext turns each trust store into its own default trust manager,
 * wraps them with the thumbprint rule in a single ServerTrustManager, and pairs the context with a
 * host-name verifier. A thumbprint both replaces store validation and turns off host-name checks.
 */
package com.vmware.vise.vim.commons.ssl;

import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.net.ssl.SSLConfigurationProviderBuilder;
import com.vmware.vise.util.security.CertificateUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context of a connection to a server: the server is trusted when its certificate
 * has the given thumbprint, or, without a thumbprint, when one of the trust stores trusts it (the
 * JDK's when none is added).
 */
public class SSLBuilder {

   /**
    * Defaults to the platform's TLS settings; it only supplies the protocol name passed to
    * SSLContext.getInstance.
    */
   private SSLConfigurationProvider _sslConfigurationProvider =
         SSLConfigurationProviderBuilder.LEGACY_SSL_CONFIGURATION_PROVIDER;
   private final List<KeyStore> _trustStores = new ArrayList<>();
   private String _thumbprint;
   private String _thumbprintAlgorithm;

   public SSLBuilder sslConfigurationProvider(SSLConfigurationProvider provider) {
      _sslConfigurationProvider = provider;
      return this;
   }

   public SSLBuilder addTrustStore(KeyStore trustStore) {
      _trustStores.add(trustStore);
      return this;
   }

   public SSLBuilder thumbprint(String thumbprint) {
      _thumbprint = thumbprint;
      return this;
   }

   public SSLBuilder thumbprintAlgorithm(String algorithm) {
      _thumbprintAlgorithm = algorithm;
      return this;
   }

   public SSLContextAndHostnameVerifier buildSSLContext() throws GeneralSecurityException {
      TrustManager[] trustManagers = null;
      HostnameVerifier hostnameVerifier = null;
      // With neither a thumbprint nor a store, trustManagers stays null and SSLContext.init falls
      // back to the JDK's default trust managers.
      if (_thumbprint != null || !_trustStores.isEmpty()) {
         List<X509TrustManager> storeManagers = new ArrayList<>();
         // Each store gets its own trust manager, so a chain must be accepted by one store on its
         // own, not by their union.
         for (KeyStore trustStore : _trustStores) {
            TrustManagerFactory factory =
                  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            for (TrustManager manager : factory.getTrustManagers()) {
               storeManagers.add((X509TrustManager) manager);
            }
         }
         trustManagers = new TrustManager[] { new ServerTrustManager(storeManagers) };
      }
      if (_thumbprint != null) {
         // The pinned certificate identifies the server whatever its host name.
         hostnameVerifier = (hostName, session) -> true;
      }
      SSLContext sslContext = SSLContext.getInstance(_sslConfigurationProvider.getProtocol());
      // No key managers are passed, so no client certificate is offered; the null random source
      // lets the context use its default.
      sslContext.init(null, trustManagers, null);
      return new SSLContextAndHostnameVerifier(sslContext, hostnameVerifier);
   }

   public static final class SSLContextAndHostnameVerifier {

      private final SSLContext _sslContext;
      private final HostnameVerifier _hostnameVerifier;

      SSLContextAndHostnameVerifier(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
         _sslContext = sslContext;
         _hostnameVerifier = hostnameVerifier;
      }

      public SSLContext getSslContext() {
         return _sslContext;
      }

      /** @return the verifier to use; null for the default one */
      public HostnameVerifier getHostnameVerifier() {
         return _hostnameVerifier;
      }
   }

   /**
    * As an inner class it reads the builder's current thumbprint and algorithm at each handshake,
    * so changing them after building also affects contexts already built, while the host-name
    * verifier is fixed at build time.
    */
   private final class ServerTrustManager implements X509TrustManager {

      private final List<X509TrustManager> _storeManagers;

      ServerTrustManager(List<X509TrustManager> storeManagers) {
         _storeManagers = storeManagers;
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         // A thumbprint overrides the stores: only the leaf certificate chain[0] is hashed, with
         // SHA-1 unless another algorithm is set, compared ignoring case and colons, and a match
         // ends the check with no path validation.
         if (_thumbprint != null) {
            String thumbprint;
            try {
               thumbprint = CertificateUtil.getThumbprint(chain[0],
                     _thumbprintAlgorithm != null ? _thumbprintAlgorithm : "SHA-1");
            } catch (GeneralSecurityException e) {
               throw new CertificateException(e);
            }
            if (!CertificateUtil.areThumbprintsEqual(thumbprint, _thumbprint)) {
               throw new CertificateException("The server certificate's thumbprint " + thumbprint
                     + " is not the expected " + _thumbprint);
            }
            return;
         }
         CertificateException failure = null;
         // Stores are tried in the order added and the first acceptance wins; if all reject, the
         // last store's exception is thrown.
         for (X509TrustManager manager : _storeManagers) {
            try {
               manager.checkServerTrusted(chain, authType);
               return;
            } catch (CertificateException e) {
               failure = e;
            }
         }
         throw failure;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         // Every client chain is rejected; only server certificates are judged by this manager.
         throw new CertificateException("Client certificates are not checked here");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         // No issuers are advertised.
         return new X509Certificate[0];
      }
   }
}

/*
 * Hands out pooled HTTP configurations for vCenter endpoints, keyed by the endpoint URL or by an
 * identifier the caller gives. Each public getHttpConfig overload checks its input and works out
 * the optional VC guid, VMODL version and thumbprint digest algorithm. Each then passes them to
 * doGetHttpConfig, which returns the pooled configuration for the key or, on a miss, builds one
 * through createHttpConfigInternal and stores it. updateThumbprint instead always builds a fresh
 * configuration and replaces the pooled entry under the inherited write lock, keeping the old
 * entry's active session count. releaseHttpConfig keys by endpoint URL, the same key getHttpConfig
 * uses for endpoints.
 */
package com.vmware.vise.vim.commons.vmomi.vc;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;

import java.security.KeyStore;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link SharedHttpConfigPool} for VC-related environments that shares
 * {@linkplain HttpConfiguration HttpConfigurations} per endpoint URL or
 * identifier, as described by {@linkplain VcAwareHttpConfigurationProvider}.
 * <p>
 * If a {@linkplain VmodlVersion} cannot be found within the
 * {@linkplain VmodlVersionMap}, a warning is logged.
 */
@ThreadSafe
public final class VcAwareSharedHttpConfigPool
      extends SharedHttpConfigPool
      implements VcAwareHttpConfigurationProvider {
   /**
    * Shared by all instances; records missing VMODL versions, failed guid lookups and each
    * creation or replacement of a configuration.
    */
   private static final Log _logger =
         LogFactory.getLog(VcAwareSharedHttpConfigPool.class);

   // ---------------------------------------------------------------------
   // Constructor(s).
   // ---------------------------------------------------------------------

   public VcAwareSharedHttpConfigPool(
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis) {
      // The public constructors only forward to the superclass; this class keeps no fields besides
      // the logger, so all pool state lives in SharedHttpConfigPool.
      super(maxConnections, timeoutInMillis);
   }

   public VcAwareSharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis) {
      super(keystoreService, maxConnections, timeoutInMillis);
   }

   public VcAwareSharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int timeoutInMillis,
         final int keepAlivePeriodMillis) {
      super(keystoreService, maxConnections, timeoutInMillis,
            keepAlivePeriodMillis);
   }

   /**
    * Reachable only from Builder.build(), the one path that sets the per-route limit, connection
    * timeout, user agent, protocols, default digest algorithm and I/O mode.
    */
   private VcAwareSharedHttpConfigPool(
         @Nullable final KeystoreService keystoreService,
         @Nonnegative final int maxConnections,
         @Nonnegative final int maxConnectionsPerRoute,
         @Nonnegative final int timeoutInMillis,
         @Nonnegative final int connectionTimeoutInMillis,
         final int keepAlivePeriodMillis,
         @Nonnull final String userAgent,
         @Nullable final String[] enabledProtocols,
         @Nullable final String defaultCertificateThumbprintDigestAlgorithm,
         @Nonnull final IoMode ioMode) {
      super(keystoreService, maxConnections, maxConnectionsPerRoute,
            timeoutInMillis, connectionTimeoutInMillis,
            keepAlivePeriodMillis, userAgent, enabledProtocols,
            defaultCertificateThumbprintDigestAlgorithm, ioMode);
   }

   // ---------------------------------------------------------------------
   // Interface VcAwareHttpConfigurationProvider methods.
   // ---------------------------------------------------------------------

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      Validate.notNull(serviceEndpoint, "serviceEndpoint is null");

      // The guid is resolved before any pool lookup, so an endpoint whose guid cannot be found
      // fails with IllegalArgumentException even when a configuration for its URL is already
      // pooled.
      String vcGuid = getVcGuid(serviceEndpoint);

      // Only a ServiceEndpointEx carries a digest algorithm; a plain endpoint passes null here.
      String sslThumbprintDigestAlgorithm = null;
      if (serviceEndpoint instanceof ServiceEndpointEx) {
         sslThumbprintDigestAlgorithm =
               ((ServiceEndpointEx)serviceEndpoint)
                     .getSslThumbprintDigestAlgorithm();
      }

      // The URL is the pool key, the same key releaseHttpConfig(ServiceEndpoint, boolean) uses, so
      // acquire and release stay paired. No key store is passed, so createHttpConfigInternal falls
      // back to the system key store.
      return doGetHttpConfig(serviceEndpoint.getUrl(), null, null, vcGuid,
            serviceEndpoint.getCertificate(), serviceEndpoint.getSslThumbprint(),
            sslThumbprintDigestAlgorithm);
   }

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final String vcGuid,
         @Nullable final KeyStore keyStore,
         @Nullable final String sslThumbprint) {
      // Delegates with a null digest algorithm.
      return getHttpConfig(identifier, vcGuid, keyStore, sslThumbprint, null);
   }


   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final String vcGuid,
         @Nullable KeyStore keyStore,
         @Nullable final String sslThumbprint,
         @Nullable String sslThumbprintDigestAlgorithm) {
      // The identifier is the pool key, so a blank one such as "  " is rejected before any lookup.
      Validate.isTrue(StringUtils.isNotBlank(identifier),
            "identifier is empty");

      // Passes no certificate and no VMODL version; the caller's key store, guid and thumbprint go
      // through unchanged.
      return doGetHttpConfig(
            identifier, keyStore, null,  vcGuid, null, sslThumbprint, sslThumbprintDigestAlgorithm);
   }

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final Class<?> vcVmodlVersionClass,
         @Nullable final String certificate,
         @Nullable final String sslThumbprint) {
      // Delegates with no key store and no digest algorithm, so the system key store is used.
      return getHttpConfig(identifier, vcVmodlVersionClass, null, certificate, sslThumbprint, null);
   }

   @Override
   public HttpConfiguration getHttpConfig(
         @Nonnull final String identifier,
         @Nullable final Class<?> vcVmodlVersionClass,
         @Nullable final KeyStore keyStore,
         @Nullable final String certificate,
         @Nullable final String sslThumbprint,
         @Nullable final String sslThumbprintDigestAlgorithm) {
      Validate.isTrue(StringUtils.isNotBlank(identifier),
            "identifier is empty");

      // A null class skips the map lookup and leaves the version null, so it also triggers the
      // warning below.
      VmodlVersion vcVmodlVersion = null;
      if (vcVmodlVersionClass != null) {
         final VmodlVersionMap versionMap =
               VmodlVersionMap.Factory.getVmodlVersionMap();
         vcVmodlVersion = versionMap.getVersion(vcVmodlVersionClass);
      }

      // A missing version is only logged, not rejected; creation still goes ahead with a null
      // version.
      if (vcVmodlVersion == null) {
         _logger.warn("VMODL version class "
               + (vcVmodlVersionClass != null
                     ? vcVmodlVersionClass.getCanonicalName() : null)
               + " not found in the "
               + VmodlVersionMap.class.getSimpleName()
               + ". This will hinder the determination of the optimal features that should be applied for the HTTP configuration.");
      }

      return doGetHttpConfig(identifier, keyStore, vcVmodlVersion, null, certificate, sslThumbprint, sslThumbprintDigestAlgorithm);
   }

   /**
    * Look up, then create: on a hit the pooled configuration is returned and nothing new is built.
    * On a miss a new one is built and handed to insertOrUpdateSharedHttpConfig, and the caller
    * gets that call's result, not the local object.
    */
   private HttpConfiguration doGetHttpConfig(
         @Nonnull final String identifier,
         @Nullable final KeyStore keyStore,
         @Nullable final VmodlVersion vcVmodlVersion,
         @Nullable final String vcGuid,
         @Nullable final String certificate,
         @Nullable final String sslThumbprint,
         @Nullable final String sslThumbprintDigestAlgorithm) {
      HttpConfiguration httpConfig = getPreexistingConfiguration(identifier);
      if (httpConfig != null) {
         return httpConfig;
      }

      final HttpConfiguration config =
            createHttpConfigInternal(keyStore, vcVmodlVersion, vcGuid, certificate, sslThumbprint, sslThumbprintDigestAlgorithm);

      // The identity hash in hex lets log lines be matched to one configuration instance.
      _logger.info("Created a new shared HttpConfiguration for " +
            identifier + ": " + Integer.toHexString(System.identityHashCode(config)));

      SharedHttpConfig sharedHttpConfig = new SharedHttpConfig(config);
      httpConfig = insertOrUpdateSharedHttpConfig(identifier, sharedHttpConfig);
      return httpConfig;
   }

   /**
    * Replaces the pooled configuration for an endpoint whose certificate or thumbprint changed. It
    * keys by URL like getHttpConfig and reads the guid and digest algorithm the same way, so a
    * missing guid throws IllegalArgumentException before anything is built.
    */
   public HttpConfiguration updateThumbprint(ServiceDirectory.ServiceEndpoint newEndpoint) {
      String vcGuid = getVcGuid(newEndpoint);
      String sslThumbprintDigestAlgorithm = null;
      if (newEndpoint instanceof ServiceEndpointEx) {
         sslThumbprintDigestAlgorithm =
               ((ServiceEndpointEx)newEndpoint).getSslThumbprintDigestAlgorithm();
      }
      return updateThumbprint(null, null, vcGuid, newEndpoint.getUrl(),
            newEndpoint.getCertificate(), newEndpoint.getSslThumbprint(),
            sslThumbprintDigestAlgorithm);

   }

   /**
    * Creates {@link HttpConfiguration} with a thumbprint that will replace an
    * existing HttpConfiguration, if any.  Old HttpConfiguration is not used
    * after this is called.
    */
   private HttpConfiguration updateThumbprint(
         @Nullable final KeyStore keyStore,
         @Nullable final VmodlVersion vcVmodlVersion,
         @Nullable final String vcGuid,
         @Nonnull final String identifier,
         @Nullable final String certificate,
         @Nullable final String sslThumbprint,
         @Nullable final String sslThumbprintDigestAlgorithm) {
      // Built before the lock is taken, so configuration work runs outside the write lock and only
      // the swap of map entries is serialized.
      final HttpConfiguration config =
            createHttpConfigInternal(keyStore, vcVmodlVersion, vcGuid, certificate, sslThumbprint, sslThumbprintDigestAlgorithm);
      final SharedHttpConfig newConfig = new SharedHttpConfig(config);

      // Holding the write lock across the read of the old entry and the put of the new one keeps
      // the copied session count from going stale in between for other users of the lock.
      _lock.writeLock().lock();
      try {
         SharedHttpConfig existingConfigData =
               getSharedHttpConfig(identifier);
         // Copying the count lets releases by sessions that got the old configuration still
         // balance against the new entry; with no old entry, the increment records the caller as
         // an active session.
         if (existingConfigData != null) {
            newConfig.setTheSameActiveSessionCountAs(existingConfigData);
         } else {
            newConfig.incrementAndGetActiveSessionCount();
         }

         putSharedHttpConfig(identifier, newConfig);
      } finally {
         _lock.writeLock().unlock();
      }
      _logger.info("Created http config with updated thumbprint.  "  + identifier);

      return newConfig.getHttpConfiguration();
   }

   @Override
   public void releaseHttpConfig(final ServiceDirectory.ServiceEndpoint serviceEndpoint,
         final boolean forceClean) {
      Validate.notNull(serviceEndpoint, "serviceEndpoint is null");

      String identifier = serviceEndpoint.getUrl();

      releaseHttpConfig(identifier, forceClean);
   }

   /**
    * Uses the guid already on a ServiceEndpointEx; otherwise converts the endpoint using the local
    * SSO domain. Any exception from lookup or conversion is logged and treated as no guid, and a
    * null or empty result then ends in IllegalArgumentException, so callers never get a null guid
    * back.
    */
   private static String getVcGuid(final @Nonnull ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      assert serviceEndpoint != null;
      String vcGuid = null;
      try {
         if (serviceEndpoint instanceof ServiceEndpointEx) {
            vcGuid = ((ServiceEndpointEx)serviceEndpoint).getVcGuid();
         } else {
            final ServiceEndpointEx see =
                  ServiceEndpointEx.toServiceEndpointEx(SsoDomainHelper.getLocal(), serviceEndpoint);
            vcGuid = see.getVcGuid();
         }
      } catch(final Exception e) {
         _logger.warn("Can't determine the vcGuid. Will treat it as null.", e);
      }

      if (StringUtils.isEmpty(vcGuid)) {
         throw new IllegalArgumentException("The VC guid is null or empty");
      }
      return vcGuid;
   }

   private HttpConfiguration createHttpConfigInternal(
         @Nullable KeyStore keyStore,
         @Nullable final VmodlVersion vcVmodlVersion,
         @Nullable final String vcGuid,
         @Nullable final String certificate,
         @Nullable final String sslThumbprint,
         @Nullable final String sslThumbprintDigestAlgorithm) {
      // A null key store is replaced by the system key store before createHttpConfig is called.
      if (keyStore == null) {
         keyStore = getSystemKeyStore();
      }
      final HttpConfiguration httpConfig =
            createHttpConfig(keyStore, certificate, sslThumbprint, sslThumbprintDigestAlgorithm);

      return httpConfig;
   }

   /**
    * Entry point for options the public constructors do not expose.
    */
   public static Builder builder() {
      return new Builder();
   }

   /**
    * Each override only narrows the return type by casting the superclass result, so chained calls
    * keep this Builder and end in this class's build().
    */
   public static class Builder extends SharedHttpConfigPool.Builder {
      @Override
      public VcAwareSharedHttpConfigPool build() {
         // Passes the fields collected by the superclass builder to the private constructor.
         return new VcAwareSharedHttpConfigPool(
               _keystoreService, _maxConnections, _maxConnectionsPerRoute,
               _timeoutInMillis, _connectionTimeoutInMillis,
               _keepAlivePeriodMillis, _userAgent, _enabledProtocols,
               _defaultCertificateThumbprintDigestAlgorithm,
               _ioMode);
      }

      @Override
      public Builder sslConfigurationProvider(
            @Nullable final SSLConfigurationProvider sslConfigurationProvider) {
         return (Builder)super.sslConfigurationProvider(sslConfigurationProvider);
      }

      @Override
      public Builder keyStoreService(
            @Nullable final KeystoreService keystoreService) {
         return (Builder)super.keyStoreService(keystoreService);
      }

      @Override
      public Builder maxConnections(
            @Nonnegative final int maxConnections) {
         return (Builder)super.maxConnections(maxConnections);
      }

      @Override
      public Builder maxConnectionsPerRoute(
            @Nonnegative final int maxConnectionsPerRoute) {
         return (Builder)super.maxConnectionsPerRoute(maxConnectionsPerRoute);
      }

      @Override
      public Builder connectionTimeoutInMillis(
            @Nonnegative final int connectionTimeoutInMillis) {
         return (Builder)super.connectionTimeoutInMillis(connectionTimeoutInMillis);
      }

      @Override
      public Builder timeoutInMillis(
            @Nonnegative final int timeoutInMillis) {
         return (Builder)super.timeoutInMillis(timeoutInMillis);
      }

      @Override
      public Builder keepAlivePeriodMillis(
            @Nonnegative final int keepAlivePeriodMillis) {
         return (Builder)super.keepAlivePeriodMillis(keepAlivePeriodMillis);
      }

      @Override
      public Builder userAgent(
            @Nonnull final String userAgent) {
         return (Builder)super.userAgent(userAgent);
      }

      @Override
      public Builder enabledProtocols(
            @Nonnull final String commaSeparatedProtocols) {
         return (Builder)super.enabledProtocols(commaSeparatedProtocols);
      }

      @Override
      public Builder defaultCertificateThumbprintDigestAlgorithm(
            @Nonnull final String thumbprintDigestAlgorithm) {
         return (Builder)super.defaultCertificateThumbprintDigestAlgorithm(thumbprintDigestAlgorithm);
      }

      @Override
      public Builder enabledProtocols(
            @Nonnull final String[] protocols) {
         return (Builder)super.enabledProtocols(protocols);
      }

      @Override
      public Builder ioMode(
            @Nonnull final SharedHttpConfigPool.IoMode ioMode) {
         return (Builder)super.ioMode(ioMode);
      }
   }
}

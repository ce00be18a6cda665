package com.vmware.vise.util.net.ssl;

/**
 * Ready-made TLS settings.
 */
public final class SSLConfigurationProviderBuilder {

   /** The settings used when the host hands in none: the platform's default TLS. */
   public static final SSLConfigurationProvider LEGACY_SSL_CONFIGURATION_PROVIDER = () -> "TLS";

   /**
    * Holds only constants, so it is never instantiated.
    */
   private SSLConfigurationProviderBuilder() {
   }
}

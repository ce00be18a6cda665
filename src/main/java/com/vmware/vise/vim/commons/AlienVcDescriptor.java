/*
 * Holds fixed connection settings for a vCenter endpoint: its URL, auth data, GUID, connected
 * flag, trust store, thumbprint with its digest algorithm, SSO domain and vmodl version class.
 * Callers start with newBuilder(url, authData), set optional values through the chained Builder
 * setters, then call build(), which passes everything to the private constructor. The Builder and
 * the constructor both reject a blank URL and a non-blank thumbprint that lacks a digest
 * algorithm, so every built descriptor keeps these two rules.
 */
package com.vmware.vise.vim.commons;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.vim.commons.security.AuthData;

import java.security.KeyStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

public class AlienVcDescriptor {

   @Nonnull
   private final String _url;

   @Nullable
   private final AuthData _authData;

   @Nullable
   private final KeyStore _trustStore;

   @Nullable
   private final String _thumbprint;

   @Nullable
   private final String _thumbprintDigestAlgorithm;

   @Nullable
   private final SsoDomain _ssoDomain;

   @Nullable
   private final Class<?> _vmodlVersion;

   // TODO: change the type of this property to an object
   @Nullable
   private final String _guid;

   /**
    * Stays false unless Builder.connected(true) was called before build().
    */
   private final boolean _connected;

   private AlienVcDescriptor(@Nonnull String url, @Nullable AuthData authData, @Nullable String guid,
         boolean connected, @Nullable KeyStore trustStore, @Nullable String thumbprint,
         @Nullable String thumbprintDigestAlgorithm, @Nullable SsoDomain ssoDomain,
         @Nullable Class<?> vmodlVersion) {
      // Repeats the Builder's blank-URL check; Validate.isTrue throws IllegalArgumentException on
      // failure.
      Validate.isTrue(StringUtils.isNotBlank(url));
      // Example: thumbprint "AB:CD" with a null algorithm fails here, while a null or blank
      // thumbprint passes with any algorithm, including none.
      Validate.isTrue(StringUtils.isBlank(thumbprint) || StringUtils.isNotBlank(thumbprintDigestAlgorithm),
            "If the thumbprint is non-empty, then the thumbprint digest algorithm should be non-empty either");
      _ssoDomain = ssoDomain;
      // The stored URL is the output of VcServiceUtil.constructServiceUrl, so getUrl() can return
      // a different string from the one handed to the Builder.
      _url = VcServiceUtil.constructServiceUrl(url);
      _authData = authData;
      _guid = guid;
      _connected = connected;
      _vmodlVersion = vmodlVersion;
      _trustStore = trustStore;
      _thumbprint = thumbprint;
      _thumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
   }

   @Nonnull
   public String getUrl() {
      return _url;
   }

   @Nullable
   public AuthData getAuthData() {
      return _authData;
   }

   @Nullable
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   @Nullable
   public Class<?> getVmodlVersion() {
      return _vmodlVersion;
   }

   @Nullable
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   @Nullable
   public String getThumbprint() {
      return _thumbprint;
   }

   @Nullable
   public String getThumbprintDigestAlgorithm() {
      return _thumbprintDigestAlgorithm;
   }

   @Nullable
   public String getGuid() {
      return _guid;
   }

   public boolean isConnected() {
      return _connected;
   }

   @Override
   public String toString() {
      // Includes neither the auth data nor the trust store.
      return "AlienVcDescriptor [" + "ssoDomain=" + _ssoDomain
            + ", url=" + _url
            + ", vmodlVersion=" + _vmodlVersion
            + ", thumbprint=" + _thumbprint
            + ", thumbprintDigestAlgorithm=" + _thumbprintDigestAlgorithm
            + ", guid=" + _guid
            + ", connected=" + _connected
            +"]";
   }

   public static Builder newBuilder(@Nonnull String url, @Nullable AuthData authData) {
      return new Builder(url, authData);
   }

   public static class Builder{
      @Nonnull
      private String _url;

      @Nullable
      private AuthData _authData;

      private boolean _connected;

      @Nullable
      private String _guid;

      @Nullable
      private KeyStore _trustStore;

      @Nullable
      private String _thumbprint;

      @Nullable
      private String _thumbprintDigestAlgorithm;

      @Nullable
      private SsoDomain _ssoDomain;

      @Nullable
      private Class<?> _vmodlVersion;

      /**
       * Checks the URL here so that a blank one fails at builder creation rather than later in
       * build().
       */
      public Builder(@Nonnull String url, @Nullable AuthData authData) {
         Validate.isTrue(StringUtils.isNotBlank(url), "The URL should not be null or whitespace");
         _url = url;
         _authData = authData;
      }

      public Builder connected(final boolean isConnected) {
         _connected = isConnected;
         return this;
      }

      public Builder guid(final String guid) {
         _guid = guid;
         return this;
      }

      /**
       * Takes both values in one call so the pairing rule can be checked at once; a second call
       * replaces both values.
       */
      public Builder thumbprintAndDigestAlgorithm(String thumbprint, String thumbprintDigestAlgorithm) {
         Validate.isTrue(StringUtils.isBlank(thumbprint) || StringUtils.isNotBlank(thumbprintDigestAlgorithm),
                         "If the thumbprint is not empty, then the thumbprint digest algorithm should not be empty either");
         _thumbprint = thumbprint;
         _thumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
         return this;
      }

      public Builder trustStore(KeyStore store) {
         _trustStore = store;
         return this;
      }

      /**
       * The SSO domain of the vCenter, kept in the descriptor.
       */
      public Builder ssoDomain(SsoDomain ssoDomain) {
         _ssoDomain = ssoDomain;
         return this;
      }

      public Builder vmodlVersion(Class<?> vmodlVersion) {
         _vmodlVersion = vmodlVersion;
         return this;
      }

      /**
       * Each call makes a new descriptor from the builder's current values, so setter calls made
       * afterwards do not change descriptors already built.
       */
      public AlienVcDescriptor build() {
         return new AlienVcDescriptor(_url, _authData, _guid, _connected, _trustStore,
               _thumbprint, _thumbprintDigestAlgorithm, _ssoDomain, _vmodlVersion);
      }
   }
}

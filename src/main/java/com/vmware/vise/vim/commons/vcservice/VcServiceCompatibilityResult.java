/*
 * Represents the outcome of checking a VcService for compatibility in one of two immutable forms.
 * A compatible result carries no failure and no message. An incompatible one carries a failure
 * kind and an optional client version. Callers get instances only through the two static factories
 * and then branch on isCompatible. For incompatible results, getLocalizedErrorMessage delegates to
 * the failure constant, which loads a localized template and fills it with values read from the
 * VcService, such as its host name and version.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Preconditions;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.StringUtils;

@Immutable
public abstract class VcServiceCompatibilityResult {

   protected final VcService _vcService;

   @Nonnull
   public VcService getVcService() {
      return _vcService;
   }

   /**
    * The constructor is private, so only the nested Compatible and Incompatible classes can extend
    * this type. A null vcService throws IllegalArgumentException before any subclass field is set.
    */
   private VcServiceCompatibilityResult(@Nonnull final VcService vcService) {
      Preconditions.checkArgument(vcService != null, "vcService is null");
      _vcService = vcService;
   }

   public static VcServiceCompatibilityResult createCompatibleResult(
                                        @Nonnull final VcService vcService) {
      return new Compatible(vcService);
   }

   /**
    * The failure is checked here and again in the Incompatible constructor. A null clientVersion
    * is allowed and only affects the message for ESX_HOSTS_ARE_NOT_SUPPORTED.
    */
   public static VcServiceCompatibilityResult createIncompatibleResult(
                             @Nonnull final VcService vcService,
                             @Nonnull final VcServiceCompatibilityFailure compatibilityFailure,
                             @Nullable final String vSphereClientVersion) {
      Preconditions.checkArgument(compatibilityFailure != null, "compatibilityFailure is null");
      return new Incompatible(vcService, compatibilityFailure, vSphereClientVersion);
   }

   public abstract boolean isCompatible();

   @Nullable
   public abstract VcServiceCompatibilityFailure getFailure();

   @Nullable
   public abstract String getLocalizedErrorMessage();

   @Override
   public String toString() {
      return _vcService.toString();
   }

   /**
    * Both failure accessors return null, so callers must test isCompatible before using them.
    */
   private static class Compatible extends VcServiceCompatibilityResult {
      public Compatible(@Nonnull final VcService vcService) {
         super(vcService);
      }

      @Override
      public boolean isCompatible() {
         return true;
      }

      @Nullable
      @Override
      public VcServiceCompatibilityFailure getFailure() {
         return null;
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         return null;
      }
   }

   private static class Incompatible extends VcServiceCompatibilityResult {
      private final VcServiceCompatibilityFailure _compatibilityFailure;
      private final String _vSphereClientVersion;

      public Incompatible(
            @Nonnull final VcService vcService,
            @Nonnull final VcServiceCompatibilityFailure compatibilityFailure,
            @Nullable final String vSphereClientVersion) {
         super(vcService);

         Preconditions.checkArgument(compatibilityFailure != null,
                                     "compatibilityFailure is null");
         _compatibilityFailure = compatibilityFailure;
         _vSphereClientVersion = vSphereClientVersion;
      }

      @Override
      public boolean isCompatible() {
         return false;
      }

      @Nullable
      @Override
      public VcServiceCompatibilityFailure getFailure() {
         return _compatibilityFailure;
      }

      @Nullable
      @Override
      public String getLocalizedErrorMessage() {
         // The message is built anew on every call. It can make remote or error-prone calls on the
         // VcService, such as getServiceUrl.
         final String msg = _compatibilityFailure.getLocalizedErrorMessage(_vcService, _vSphereClientVersion);
         return msg;
      }

      @Override
      public String toString() {
         // Appends the failure constant's name to the VcService text, separated by a colon.
         return super.toString() + ":" + _compatibilityFailure;
      }
   }

   /**
    * Each constant builds its own message from its own resource key. The arguments it passes to
    * the template must stay in the order that template expects.
    */
   public enum VcServiceCompatibilityFailure {
      SUPPORTED_VERSIONS_MISSING {
         @Override
         public String getLocalizedErrorMessage(
               @Nonnull final VcService vcService,
               @Nullable final String clientVersion) {

            final String message = I18nUtil.getLocalizedString(
                  "vcService.supportedVersionsMissing");

            return message;
         }
      },

      ESX_HOSTS_ARE_NOT_SUPPORTED {
         @Override
         public String getLocalizedErrorMessage(
               @Nonnull final VcService vcService,
               @Nullable final String clientVersion) {

            String message = I18nUtil.getLocalizedString(
                  "vcService.esxHostsAreNotSupported");

            // The arguments are, in order: the client product name, the client version (blank
            // becomes empty), and the VC host name.
            message = String.format(
                  message,
                  MixedUtil.clientProductName(),
                  sanitizeClientVersion(clientVersion),
                  getHostName(vcService.getServiceUrl()));

            return message;
         }
      },

      VERSION_NOT_AVAILABLE {
         @Override
         public String getLocalizedErrorMessage(
               @Nonnull final VcService vcService,
               @Nullable final String clientVersion) {

            String message = I18nUtil.getLocalizedString(
                  "vcService.vcVersionNotAvailable");

            // This template receives only the host name, which is null if getServiceUrl returned
            // null.
            message = String.format(message, getHostName(vcService.getServiceUrl()));

            return message;
         }
      },

      UNSUPPORTED_VERSION {
         @Override
         public String getLocalizedErrorMessage(
               @Nonnull final VcService vcService,
               @Nullable final String clientVersion) {

            String message = I18nUtil.getLocalizedString(
                  "vcService.vcVersionUnsupported");

            // The version argument may be null, since getServiceVersion returns null on unexpected
            // errors.
            message = String.format(
                  message,
                  getHostName(vcService.getServiceUrl()),
                  vcService.getServiceVersion());

            return message;
         }
      };

      public abstract String getLocalizedErrorMessage(
            @Nonnull final VcService vcService, @Nullable final String clientVersion);

      //=========================================================================================
      // Privates

      private static String sanitizeClientVersion(final @Nullable String clientVersion) {
         // A null, empty or whitespace-only version becomes the empty string, so the message never
         // shows the text "null" in its place.
         if (StringUtils.isBlank(clientVersion)) {
            return "";
         }

         return clientVersion;
      }

      private static String getHostName(final String url) {
         try {
            return URI.create(url).getHost();
         } catch (final Exception e) {
            return url;
         }
      }
   }
}

package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Preconditions;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang3.StringUtils;

/**
 * Linked VC group compatibility verification result.
 * Contains information indicating whether a linked VC group is compatible
 * with the UI, and if not tells why in a form allowing to prepare
 * exception or error message text.
 *
 */
@Immutable
public abstract class LinkedVcGroupCompatibilityResult {

   /**
    * Kind of compatibility failure
    */
   public enum LinkedVcGroupCompatibilityFailure {
      /**
       * Some of the VCs in the linked VC group are incompatible
       */
      SOME_UNSUPPORTED_VCS,

      /**
       * All of the VCs in the linked VC group are incompatible
       */
      ALL_VCS_UNSUPPORTED;
   }

   /**
    * A {@link LinkedVcGroup} instance for which the compatibility result was calculated
    */
   protected final LinkedVcGroup _linkedVcGroup;

   /**
    * Create {@link LinkedVcGroupCompatibilityResult} instance for a compatible linked VC group
    *
    * @param linkedVcGroup A {@link LinkedVcGroup} instance which is compatible
    * @return A {@link LinkedVcGroupCompatibilityResult} instance for a compatible linked VC group
    */
   public static LinkedVcGroupCompatibilityResult createCompatibleResult(@Nonnull LinkedVcGroup linkedVcGroup) {
      // Compatible results carry no failure kind, no incompatibles and no message.
      return new Compatible(linkedVcGroup);
   }

   /**
    * Creates a {@link LinkedVcGroupCompatibilityResult} for an incompatible linked VC group.
    *
    * @param linkedVcGroup A {@link LinkedVcGroup} instance which is incompatible
    * @param compatibilityFailure {@link LinkedVcGroupCompatibilityFailure} instance, which specifies base reason of incompatibility
    * @param incompatibles A collection of {@link VcServiceCompatibilityResult} instances, which caused the compatibility failure
    * @param vSphereClientVersion vSphereClientVersion The version of vSphereClientVersion that was used in the linked VC group compatibility check
    * @return A {@link LinkedVcGroupCompatibilityResult} instance hat describes the incompatibilities and the relevant error message to be used
    */
   public static LinkedVcGroupCompatibilityResult createIncompatibleResult(@Nonnull LinkedVcGroup linkedVcGroup,
         @Nonnull LinkedVcGroupCompatibilityFailure compatibilityFailure,
         @Nonnull Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {
      // Nulls are rejected here as well as in the constructor, so callers get a clear
      // IllegalArgumentException before construction.
      Preconditions.checkArgument(compatibilityFailure != null, "compatibilityFailure is null");
      Preconditions.checkArgument(incompatibles != null, "incompatibles is null");

      return new Incompatible(linkedVcGroup, compatibilityFailure, incompatibles, vSphereClientVersion);
   }

   /**
    * Creates a {@link LinkedVcGroupCompatibilityResult} instance
    * @param linkedVcGroup A {@link LinkedVcGroup} instance that was checked for compatibility with the UI
    */
   private LinkedVcGroupCompatibilityResult(@Nonnull LinkedVcGroup linkedVcGroup) {
      // Both subclasses go through this check, so every result has a non-null group.
      Preconditions.checkArgument(linkedVcGroup != null, "linkedVcGroup is null");
      _linkedVcGroup = linkedVcGroup;
   }

   /**
    * A {@link LinkedVcGroup} instance for which the compatibility result was calculated
    */
   public LinkedVcGroup getLinkedVcGroup() {
      return _linkedVcGroup;
   }

   /**
    * Whether the linked VC group against which the compatibility result was  calculated is compatible with the UI
    * @return A boolean value, the value is {@code TRUE} if the linked VC group is compatible, otherwise {@code FALSE}
    */
   public abstract boolean isCompatible();

   /**
    * Compatibility failure reason of incompatibility
    * @return A {@link LinkedVcGroupCompatibilityFailure} instance or {@code NULL} if the linked VC group is compatible
    */
   @Nullable
   public abstract LinkedVcGroupCompatibilityFailure getFailure();

   /**
    * The collection of {@link VcServiceCompatibilityResult} instances, which caused the incompatibilitly failure
    * @return a collection of {@link VcServiceCompatibilityResult} instances, which caused the incompatibility failure
    */
   @Nonnull
   public abstract Collection<VcServiceCompatibilityResult> getIncompatibles();

   /**
    * Localized error message describing the incompatibility
    * @return The localized error message or {@code NULL} if there is nothing to report
    */
   @Nullable
   public abstract String getLocalizedErrorMessage();

   /**
    * Extract an error message for the given linked VC group, deciding from the number of VCs in the group
    * whether all or only some of them are incompatible.
    *
    * @param linkedVcGroup A {@link LinkedVcGroup} instance that was checked for compatibility with the UI
    * @param incompatibles list of {@link VcServiceCompatibilityResult} objects which contains information for the incompatible VCs
    * @param vSphereClientVersion The version of vSphereClientVersion that was used in the compatibility check
    * @return localized error message
    */
   @Nullable
   static String getLocalizedErrorMessage(@Nonnull LinkedVcGroup linkedVcGroup,
         @Nullable Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {
      // Unlike the enum overload, this works out the failure kind from the group's own VC count.
      Preconditions.checkArgument(linkedVcGroup != null, "linkedVcGroup is null");

      // With nothing incompatible there is no message.
      if (incompatibles == null || incompatibles.isEmpty()) {
         return null;
      }

      // Count the VC endpoints in the group
      int countVcsInGroup = 0;
      ServiceEndpointEx[] endpoints = linkedVcGroup.getServiceEndPoints();
      // Only VC-type endpoints are counted, skipping null entries; a null endpoint array throws
      // here.
      for (ServiceEndpointEx endpoint : endpoints) {
         if (endpoint != null && endpoint.getServiceEndpointType() == ServiceEndpointType.VC) {
            countVcsInGroup++;
         }
      }

      LinkedVcGroupCompatibilityFailure compFailure;
      // Example: 3 VCs with 1 incompatible gives 2, so SOME; 2 VCs with 2 incompatible gives 0, so
      // ALL. A count that goes negative also yields ALL.
      if (countVcsInGroup - incompatibles.size() > 0) {
         compFailure = LinkedVcGroupCompatibilityFailure.SOME_UNSUPPORTED_VCS;
      } else {
         compFailure = LinkedVcGroupCompatibilityFailure.ALL_VCS_UNSUPPORTED;
      }
      return getLocalizedErrorMessage(compFailure, incompatibles, vSphereClientVersion);
   }

   /**
    * Extract an error message based on {@link LinkedVcGroupCompatibilityFailure} enum.
    *
    * @param compatibilityFailure {@link LinkedVcGroupCompatibilityFailure} instance, which specifies base reason of incompatibility
    * @param incompatibles list of {@link VcServiceCompatibilityResult} objects which contains information for the incompatible VCs
    * @param vSphereClientVersion The version of vSphereClientVersion that was used in the compatibility check
    * @return localized error message
    */
   @Nullable
   static String getLocalizedErrorMessage(@Nullable LinkedVcGroupCompatibilityFailure compatibilityFailure,
         @Nullable Collection<VcServiceCompatibilityResult> incompatibles,
         @Nullable String vSphereClientVersion) {

      // Null or empty input yields null rather than a message.
      if (compatibilityFailure == null || incompatibles == null) {
         return null;
      }

      final int countIncompatibles = incompatibles.size();
      if (countIncompatibles == 0) {
         return null;
      }

      Iterator<VcServiceCompatibilityResult> iterator = incompatibles.iterator();
      // A single incompatible VC returns that VC's own message as is, with no group-level wrapper.
      if (countIncompatibles == 1) {
         // One VC was incompatible
         VcServiceCompatibilityResult compResult = iterator.next();
         String msg = compResult.getLocalizedErrorMessage();
         return msg;
      } else {
         // Multiple VCs where incompatible - tell what & why that is wrong.
         StringBuilder sb = new StringBuilder(300);

         // Build the list of incompatible VCs
         while (iterator.hasNext()) {
            VcServiceCompatibilityResult compResult = iterator.next();
            String msg = compResult.getLocalizedErrorMessage();

            // Joins per-VC messages with commas, for example "a, b"; a null message is appended as
            // the text "null".
            if (sb.length() > 0) {
               sb.append(", ");
            }
            sb.append(msg);
         }

         // A blank version becomes empty so String.format does not print "null".
         if (StringUtils.isBlank(vSphereClientVersion)) {
            vSphereClientVersion = "";
         }

         String errorMsg;
         if (compatibilityFailure == LinkedVcGroupCompatibilityFailure.ALL_VCS_UNSUPPORTED) {
            // All of the VCs in the group were incompatible with the UI version
            errorMsg = I18nUtil
                  .getLocalizedString("linkedVcGroup.allVcsInLinkedVcGroupAreIncompatible"); //$NON-NLS-1$
         } else {
            // Default message - Some of the VCs in the group were incompatible with the UI version
            errorMsg = I18nUtil
                  .getLocalizedString("linkedVcGroup.linkedVcGroupContainsIncompatibleVCs"); //$NON-NLS-1$
         }

         // Localized templates take three arguments in this order: product name, client version,
         // then the joined VC messages.
         errorMsg = String.format(errorMsg,
               MixedUtil.clientProductName(), vSphereClientVersion, sb.toString());
         return errorMsg;
      }
   }

   /**
    * The 'Compatible' version of {@link LinkedVcGroupCompatibilityResult}
    */
   private static class Compatible extends LinkedVcGroupCompatibilityResult {

      /**
       * Creates a {@link LinkedVcGroupCompatibilityResult.Compatible} instance
       * @param linkedVcGroup A {@link LinkedVcGroup} instance which is compatible with the UI
       */
      public Compatible(@Nonnull LinkedVcGroup linkedVcGroup) {
         super(linkedVcGroup);
      }

      @Override
      public boolean isCompatible() {
         return true;
      }

      @Override
      @Nullable
      public LinkedVcGroupCompatibilityFailure getFailure() {
         return null;
      }

      @Override
      @Nonnull
      public Collection<VcServiceCompatibilityResult> getIncompatibles() {
         return Collections.emptyList();
      }

      @Override
      @Nullable
      public String getLocalizedErrorMessage() {
         return null;
      }
   }

   /**
    * The 'Incompatible' version of {@link LinkedVcGroupCompatibilityResult}
    */
   private static class Incompatible extends LinkedVcGroupCompatibilityResult {

      /**
       * Every failure holds at least one incompatible VC, which the constructor enforces.
       */
      private final LinkedVcGroupCompatibilityFailure _compatibilityFailure;
      private final List<VcServiceCompatibilityResult> _incompatibles;
      private final String _vSphereClientVersion;

      /**
       * Creates a {@link LinkedVcGroupCompatibilityResult.Incompatible} instance
       * @param linkedVcGroup A {@link LinkedVcGroup} instance which is incompatible with the UI version
       * @param compatibilityFailure {@link LinkedVcGroupCompatibilityFailure} enum instance, which specifies base reason of incompatibility
       */
      private Incompatible(@Nonnull LinkedVcGroup linkedVcGroup,
            @Nonnull LinkedVcGroupCompatibilityFailure compatibilityFailure,
            @Nonnull Collection<VcServiceCompatibilityResult> incompatibles,
            @Nullable String vSphereClientVersion) {
         super(linkedVcGroup);
         Preconditions.checkArgument(compatibilityFailure != null, "compatibilityFailure is null");
         Preconditions.checkArgument(incompatibles != null, "incompatibles is null");
         // An Incompatible result with no incompatibles is rejected, so getLocalizedErrorMessage
         // never returns null for a zero count.
         Preconditions.checkArgument(incompatibles.size() > 0, "incompatibles is empty");

         _compatibilityFailure = compatibilityFailure;
         // A defensive copy that cannot be modified, so later changes to the caller's collection
         // do not affect this result.
         _incompatibles = Collections.unmodifiableList(new ArrayList<>(incompatibles));
         _vSphereClientVersion = vSphereClientVersion;
      }

      @Override
      public boolean isCompatible() {
         return false;
      }

      @Override
      @Nullable
      public LinkedVcGroupCompatibilityFailure getFailure() {
         return _compatibilityFailure;
      }

      @Override
      @Nonnull
      public Collection<VcServiceCompatibilityResult> getIncompatibles() {
         return _incompatibles;
      }

      @Override
      @Nullable
      public String getLocalizedErrorMessage() {
         // The message is built on every call, so locale lookups happen each time it is read.
         return getLocalizedErrorMessage(_compatibilityFailure, _incompatibles, _vSphereClientVersion);
      }
   }
}

package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vise.vim.commons.AlienVcDescriptor;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks the vCs visible to the current user, both local and alien ones registered from other
 * sites.
 */
public interface VcListService {

   /** Get currently registered local and alien vCs */
   public LinkedVcGroupRegistry currentUserVcs();

   /** Get currently registered local and alien vCs as a list of vCs */
   public List<AlienVcDescriptor> currentUserVcsList();

   /** Try to add an alien vC as registered. */
   public VcService addAlienVc(
      @Nonnull final AlienVcDescriptor alienVcDescriptor)
         throws Exception;

   /**
    * Remove the alien vC based on the endpoints specified from the AlienVcDescriptor
    * Returns the alienGroup that maps the removed vC or null
    * if nothing was removed.
    */
   public LinkedVcGroup removeAlienVc(
      @Nullable final AlienVcDescriptor alienVcDescriptor);

   /**
    * Remove the alien vC based on the instanceUuid
    * Returns the alienGroup that maps the removed vC or null
    * if nothing was removed.
    */
   public LinkedVcGroup removeAlienVcByGuid(final String vcGuid);

   /** Try to find a vC in the set of registered vC services.
    *
    * Will return the registered vC that matches the specified descriptor
    * or null.
    */
   public VcService findRegisteredVc(
          @Nonnull final AlienVcDescriptor alienVcDescriptor);

}

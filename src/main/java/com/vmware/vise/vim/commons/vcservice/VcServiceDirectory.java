package com.vmware.vise.vim.commons.vcservice;

import java.util.Set;

/**
 * Maps a service instance UUID to the VC GUIDs registered with it; more than one VC may match.
 */
public interface VcServiceDirectory {


   /**
    * Returns the GUIDs of the VCs matching the specified service GUID.
    */
   public Set<String> findVcGuidsByServiceGuid(final String serviceInstanceUuid);

}

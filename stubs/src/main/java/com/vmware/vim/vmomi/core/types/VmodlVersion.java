// Stand-in for the VMOMI client library (outside code): a VMODL API version.
package com.vmware.vim.vmomi.core.types;

import java.util.Set;

public interface VmodlVersion {

   String getVersionId();

   String getWsdlNamespace();

   Class<?> getVersionClass();

   Set<VmodlVersion> getParentVersion();

   /** True when this version is the given one or newer: it extends it, directly or not. */
   boolean isCompatible(VmodlVersion version);
}

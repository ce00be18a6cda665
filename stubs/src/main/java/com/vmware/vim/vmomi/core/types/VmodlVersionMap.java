// Stand-in for the VMOMI client library (outside code): the VMODL versions known to this process.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VmodlVersionMap {

   public static final class Factory {
      private static final VmodlVersionMap INSTANCE = new VmodlVersionMap();

      public static VmodlVersionMap getVmodlVersionMap() {
         return INSTANCE;
      }
   }

   private final Map<Class<?>, VmodlVersion> _versions = new ConcurrentHashMap<>();

   private VmodlVersionMap() {
   }

   /** The registered version of the class; null when it was never registered. */
   public VmodlVersion getVersion(Class<?> versionClass) {
      return versionClass == null ? null : _versions.get(versionClass);
   }

   public VmodlVersion addVersion(Class<?> versionClass) {
      return _versions.computeIfAbsent(versionClass, VmodlVersionImpl::new);
   }
}

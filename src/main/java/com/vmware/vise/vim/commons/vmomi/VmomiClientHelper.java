package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;

/**
 * VMOMI client helpers.
 */
public final class VmomiClientHelper {

   private VmomiClientHelper() {
   }

   /**
    * @return a stub of the managed object, whose calls go to the client's server
    */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type,
         ManagedObjectReference moRef, ClassLoader classLoader) {
      return client.createStub(type, moRef, classLoader);
   }

   /**
    * @return the VMODL version of the version class; null for a null class
    * @throws IllegalArgumentException when the class is not a VMODL version class
    */
   public static VmodlVersion getVmodlVersion(Class<?> vmodlVersionClass) {
      // A null class is passed through as null rather than looked up.
      return vmodlVersionClass == null ? null : VmodlVersionImpl.getOrRegister(vmodlVersionClass);
   }

   public static String getVersionIdOfVmodlVersion(Class<?> vmodlVersionClass) {
      // No null check: a null class makes getVmodlVersion return null, so this throws
      // NullPointerException.
      return getVmodlVersion(vmodlVersionClass).getVersionId();
   }
}

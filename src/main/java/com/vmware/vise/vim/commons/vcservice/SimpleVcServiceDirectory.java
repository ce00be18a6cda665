/*
 * Resolves service GUIDs to VC GUIDs from a fixed set. When built with GUIDs, each lookup returns
 * that same set whatever GUID is asked for. When built with none, null or an empty array, each
 * lookup returns a singleton of the requested GUID.
 */
package com.vmware.vise.vim.commons.vcservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SimpleVcServiceDirectory implements VcServiceDirectory {

   private final Set<String> _serviceGuids;

   public SimpleVcServiceDirectory() {
      // The cast makes the null reach the varargs constructor as a null array, which leaves the
      // set null.
      this((String[]) null);
   }

   public SimpleVcServiceDirectory(String... serviceGuids) {
      if (serviceGuids != null && serviceGuids.length > 0) {
         _serviceGuids = new HashSet<>(Arrays.asList(serviceGuids));
      } else {
         _serviceGuids = null;
      }
   }

   @Override
   public Set<String> findVcGuidsByServiceGuid(String serviceGuid) {
      if (_serviceGuids != null) {
         return _serviceGuids;
      } else {
         return Collections.singleton(serviceGuid);
      }
   }
}

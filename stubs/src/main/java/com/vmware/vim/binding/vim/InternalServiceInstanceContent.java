// Stand-in for the VMODL binding (outside code): the internal content of a service instance.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InternalServiceInstanceContent {

   public ManagedObjectReference serviceDirectory;

   public ManagedObjectReference getServiceDirectory() {
      return serviceDirectory;
   }
}

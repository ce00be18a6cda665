// Stand-in for the VMODL binding (outside code): an event's argument naming one vm.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VmEventArgument {

   public String name;
   public ManagedObjectReference vm;
}

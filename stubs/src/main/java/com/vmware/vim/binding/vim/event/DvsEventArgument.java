// Stand-in for the VMODL binding (outside code): an event's argument naming one dvs.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DvsEventArgument {

   public String name;
   public ManagedObjectReference dvs;
}

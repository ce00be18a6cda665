// Stand-in for the VMODL binding (outside code): an event's argument naming one network.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NetworkEventArgument {

   public String name;
   public ManagedObjectReference network;
}

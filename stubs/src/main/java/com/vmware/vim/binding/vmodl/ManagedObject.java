// Stand-in for the VMODL binding (outside code): the base of every managed-object interface.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {

   ManagedObjectReference _getRef();
}

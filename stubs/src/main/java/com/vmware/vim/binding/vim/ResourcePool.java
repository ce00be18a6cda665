// Stand-in for the VMODL binding (outside code): the ResourcePool managed object, only named here.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ResourcePool")
public interface ResourcePool extends ManagedObject {
}

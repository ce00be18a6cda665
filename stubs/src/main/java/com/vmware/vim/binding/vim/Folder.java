// Stand-in for the VMODL binding (outside code): the Folder managed object, only named here.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("Folder")
public interface Folder extends ManagedObject {
}

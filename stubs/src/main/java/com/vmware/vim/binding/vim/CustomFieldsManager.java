// Stand-in for the VMODL binding (outside code): the CustomFieldsManager managed object, only named here.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("CustomFieldsManager")
public interface CustomFieldsManager extends ManagedObject {
}

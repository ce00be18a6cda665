// Stand-in for the VMODL binding (outside code): a server's settings.
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("OptionManager")
public interface OptionManager extends ManagedObject {

   OptionValue[] queryView(String name);
}

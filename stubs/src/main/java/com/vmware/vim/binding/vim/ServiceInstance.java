// Stand-in for the VMODL binding (outside code): a server's root object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ServiceInstance")
public interface ServiceInstance extends ManagedObject {

   ServiceInstanceContent retrieveContent();

   InternalServiceInstanceContent retrieveInternalContent();
}

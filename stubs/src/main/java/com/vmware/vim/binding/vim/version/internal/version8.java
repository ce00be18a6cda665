// Stand-in for the VMODL binding (outside code): the internalvim25 API version 5.1.
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionId("5.1")
@wsdlName("internalvim25")
public interface version8 extends version7 {
}

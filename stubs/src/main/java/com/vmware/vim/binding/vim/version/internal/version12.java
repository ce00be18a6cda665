// Stand-in for the VMODL binding (outside code): the internalvim25 API version 6.6.
package com.vmware.vim.binding.vim.version.internal;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionId("6.6")
@wsdlName("internalvim25")
public interface version12 extends com.vmware.vim.binding.vim.version.version12, version11 {
}

// Stand-in for the VMODL binding (outside code): the internalvcint API version 1.0.
package com.vmware.vim.binding.vcint.version.internal;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionId("1.0")
@wsdlName("internalvcint")
public interface version1 extends com.vmware.vim.binding.vcint.version.version1 {
}

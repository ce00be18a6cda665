// Stand-in for the VMODL binding (outside code): the vcint API version 1.0.
package com.vmware.vim.binding.vcint.version;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionId("1.0")
@wsdlName("vcint")
public interface version1 {
}

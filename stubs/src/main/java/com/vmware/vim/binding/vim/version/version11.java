// Stand-in for the VMODL binding (outside code): the vim25 API version 6.5.
package com.vmware.vim.binding.vim.version;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionId("6.5")
@wsdlName("vim25")
public interface version11 extends version10 {
}

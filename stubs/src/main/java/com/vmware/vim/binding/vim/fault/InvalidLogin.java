// Stand-in for the VMODL binding (outside code): the InvalidLogin fault.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidLogin extends MethodFault {

   private static final long serialVersionUID = 1L;
}

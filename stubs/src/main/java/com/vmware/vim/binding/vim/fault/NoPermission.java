// Stand-in for the VMODL binding (outside code): the NoPermission fault.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NoPermission extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}

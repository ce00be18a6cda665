// Stand-in for the VMODL binding (outside code): the NotAuthenticated fault.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotAuthenticated extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}

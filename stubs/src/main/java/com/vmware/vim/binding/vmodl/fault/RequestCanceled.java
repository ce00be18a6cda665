// Stand-in for the VMODL binding (outside code): the RequestCanceled fault.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class RequestCanceled extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}

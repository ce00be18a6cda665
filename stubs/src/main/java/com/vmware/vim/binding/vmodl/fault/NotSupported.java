// Stand-in for the VMODL binding (outside code): the NotSupported fault.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {

   private static final long serialVersionUID = 1L;
}

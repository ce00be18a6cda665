// Stand-in for the VMODL binding (outside code): faults that any method may raise.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;
}

// Stand-in for the VMODL binding (outside code): the base of all faults, unchecked here.
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private String message;
   private Throwable faultCause;

   public void setMessage(String message) {
      this.message = message;
   }

   @Override
   public String getMessage() {
      return message;
   }

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }
}

// Stand-in for the VMODL binding (outside code): a VMODL type name.
package com.vmware.vim.binding.impl.vmodl;

public class TypeNameImpl {

   private final String name;

   public TypeNameImpl(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}

// Stand-in for the VMODL binding (outside code): one setting of a server.
package com.vmware.vim.binding.vim.option;

public class OptionValue {

   public String key;
   public Object value;

   public String getKey() {
      return key;
   }

   public Object getValue() {
      return value;
   }
}

// Stand-in for the VMODL binding (outside code): a user's session on a server.
package com.vmware.vim.binding.vim;

public class UserSession {

   public String key;
   public String userName;
   public String locale;

   public String getKey() {
      return key;
   }
}

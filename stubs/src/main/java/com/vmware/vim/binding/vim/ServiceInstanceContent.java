// Stand-in for the VMODL binding (outside code): the content of a server's service instance.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {

   public AboutInfo about;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference setting;
   public ManagedObjectReference customFieldsManager;

   public AboutInfo getAbout() {
      return about;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public ManagedObjectReference getSetting() {
      return setting;
   }
}

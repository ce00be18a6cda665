// Stand-in for the VMODL binding (outside code): a reference to a managed object of a server.
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {

   private String type;
   private String value;
   private String serverGuid;

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public String toString() {
      return type + ":" + value + (serverGuid != null ? ":" + serverGuid : "");
   }
}

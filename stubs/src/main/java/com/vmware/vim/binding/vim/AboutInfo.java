// Stand-in for the VMODL binding (outside code): what a server tells about itself.
package com.vmware.vim.binding.vim;

public class AboutInfo {

   public String version;
   public String instanceUuid;
   public String productLineId;

   public String getVersion() {
      return version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }
}

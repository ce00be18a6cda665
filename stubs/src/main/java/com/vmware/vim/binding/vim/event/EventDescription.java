// Stand-in for the VMODL binding (outside code): the description of event types.
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;

public class EventDescription {

   public static class EventDetail {
      public TypeNameImpl key;
      public String description;
      public String category;
      public String formatOnDatacenter;
      public String formatOnComputeResource;
      public String formatOnHost;
      public String formatOnVm;
      public String fullFormat;
      public String longDescription;

      public TypeNameImpl getKey() {
         return key;
      }
   }
}

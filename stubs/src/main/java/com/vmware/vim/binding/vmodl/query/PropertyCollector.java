// Stand-in for the VMODL binding (outside code): the property collector, only named here.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("PropertyCollector")
public interface PropertyCollector extends ManagedObject {

   public static class FilterSpec {
   }

   public static class FilterUpdate {
   }
}

package com.vmware.vise.vim.commons.vcservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import org.junit.jupiter.api.Test;

class ServiceEndpointExTest {

   @Test
   void theTypeAndVcGuidComeFromTheProtocolAndTheInventoryServiceName() {
      // A vCenter without an instance name, as a service directory may list it.
      ServiceEndpointEx vc = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "vc-1/VIMAPI", "vc-1", null, null, "vimApi", "https://vc1/sdk", null, null));
      ServiceEndpointEx is = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "is-1/VIMWEBSVC", "is-1", "VSPHERE-INVENTORY-SERVICE/vc-1", null, "vimWebServices",
            "https://vc1:10443/invsvc", null, null));
      ServiceEndpointEx other = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "x-1/WEB", "x-1", "OTHER/vc-1", null, "vimWebServices", "https://vc1/x", null, null));

      assertEquals(ServiceEndpointType.VC, vc.getServiceEndpointType());
      assertEquals("vc-1", vc.getVcGuid());
      assertEquals(ServiceEndpointType.IS, is.getServiceEndpointType());
      assertEquals("vc-1", is.getVcGuid());
      assertEquals(ServiceEndpointType.UNKNOWN, other.getServiceEndpointType());
   }
}

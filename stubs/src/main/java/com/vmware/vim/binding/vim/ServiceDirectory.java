// Stand-in for the VMODL binding (outside code): the directory of a server's service endpoints.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("ServiceDirectory")
public interface ServiceDirectory extends ManagedObject {

   public enum ServiceProtocol {
      vimApi, vimWebServices
   }

   public static class ServiceEndpoint {
      public String key;
      public String instanceUuid;
      public String instanceName;
      public Integer vcInstanceId;
      public String protocol;
      public String url;
      public String sslThumbprint;
      public String certificate;

      public ServiceEndpoint(String key, String instanceUuid, String instanceName,
            Integer vcInstanceId, String protocol, String url, String sslThumbprint,
            String certificate) {
         this.key = key;
         this.instanceUuid = instanceUuid;
         this.instanceName = instanceName;
         this.vcInstanceId = vcInstanceId;
         this.protocol = protocol;
         this.url = url;
         this.sslThumbprint = sslThumbprint;
         this.certificate = certificate;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public String getInstanceName() {
         return instanceName;
      }

      public Integer getVcInstanceId() {
         return vcInstanceId;
      }

      public String getProtocol() {
         return protocol;
      }

      public String getUrl() {
         return url;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public String getCertificate() {
         return certificate;
      }
   }

   ServiceEndpoint[] queryServiceEndpointList();
}

package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcSessionListener;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Linked-VC-Group holds one or more {@link VcService}s that are part of
 * same SSO domain. Login/logout will be executed from same VC and end to end
 * session will be maintained in individual VC's. This behavior is achieved by
 * establishing a session with the first VC in list and sharing the SSO token
 * with the rest.
 */
public interface LinkedVcGroup {

   /**
    * Logs in on the first VC and shares its SSO token with the other VCs in the group.
    */
   public void login() throws Exception;

   public boolean supportsLoginByToken();

   public void logout();

   public Collection<VcService> getVcServices();

   /**
    * Looks up a member VC service by its id.
    */
   public VcService getVcService(final String vcId);

   public ManagedObject getManagedObject(
         final ManagedObjectReference moRef) throws Exception;

   /**
    * The VC through which the group was first reached.
    */
   public VcService getStartUpVcService();

   public ServiceEndpointEx[] getServiceEndPoints();

   public ServiceEndpointEx getServiceEndpoint(String host,
         ServiceDirectory.ServiceProtocol vmodlProtocol);

   public void addVcSessionListener(VcSessionListener listener);

   public boolean removeVcSessionListener(VcSessionListener listener);

   /**
    * Obtain a collection of incompatible VCs.
    * Incompatible items in a collection of size 0 or null implies that all VCs
    * with which current instance was constructed were compatible with the UI.
    *
    * @return A collection of the incompatible VCs. Can be null or 0 in length.
    */
   public Collection<VcServiceCompatibilityResult> getIncompatibleVcs();

   /**
    * Find the nodeId of the {@link ServiceEndpointEx} instance with a host name that matches the specified value.
    *
    * @param hostName the host of interest
    * @return the nodeId of the {@link ServiceEndpointEx} instance for the specified host. Can be null
    * if there isn't a matching {@link ServiceEndpointEx} instance.
    */
   @Nullable
   default String findNodeIdByHostName(
         @Nonnull String hostName) {
      // A null endpoint array gives null; the first endpoint whose host matches wins.
      ServiceEndpointEx[] endpointExes = getServiceEndPoints();
      if (endpointExes != null) {
         for (ServiceEndpointEx endpointEx : endpointExes) {
            // An endpoint with a null host does not match.
            if (hostName.equals(endpointEx.getHost())) {
               return endpointEx.getNodeId();
            }
         }
      }
      return null;
   }
}

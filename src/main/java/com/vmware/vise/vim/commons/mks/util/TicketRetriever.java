/*
 * Obtains an MKS ticket for one virtual machine by logging into a vCenter service with a clone
 * session ticket. If that ticket is rejected as invalid, it gets a fresh clone ticket from the
 * existing session for the same server GUID and logs in once more. It then looks up the VM by id,
 * requires it to be powered on and connected, and asks for the ticket with retries. Every failure
 * reaches the caller as an IllegalStateException, most of them with a localized message. The login
 * created here is always logged out before the method returns.
 */
package com.vmware.vise.vim.commons.mks.util;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to retrieve MKS tickets to a VM.
 */
public class TicketRetriever {

   private final static Log _logger = LogFactory.getLog(TicketRetriever.class);

   /**
    * Returns the acquired ticket or throws IllegalStateException. host, serverGuid, sessionTicket
    * and thumbprint are copied into the login spec, and vmId is used as the value of the VM's
    * managed object reference.
    */
   public VirtualMachine.Ticket retrieveTicket(String host, String vmId, String serverGuid, String sessionTicket,
         String thumbprint) throws IllegalStateException {
      VirtualMachine.Ticket ticket;
      // create a login spec from the parameter list, login to vc
      VcServiceImpl service = getVcService(host, serverGuid, sessionTicket, thumbprint);

      // Null means both login attempts failed or the first one failed for a reason other than an
      // invalid ticket. No session exists then, so there is nothing to log out.
      if (service == null) {
         throw new IllegalStateException("Unable to create or login to VC");
      }

      try {
         VirtualMachine virtualMachine = getVirtualMachine(vmId, service);
         if (virtualMachine == null) {
            throw new IllegalStateException("Unable to obtain VM.");
         }

         VirtualMachine.PowerState vmPowerState = virtualMachine.getRuntime().getPowerState();
         VirtualMachine.ConnectionState vmConnectionState = virtualMachine.getRuntime().getConnectionState();
         // Both conditions must hold; a powered-on VM whose connection state is anything other
         // than connected is rejected too.
         if (!(VirtualMachine.PowerState.poweredOn.equals(vmPowerState) && VirtualMachine.ConnectionState.connected
               .equals(vmConnectionState))) {
            _logger.warn("Trying to initiate a webmks session to VM "
                  + virtualMachine.getName() + " in power state: " + vmPowerState
                  + " and connection state: " + vmConnectionState);
            String errorMsg = I18nUtil
                  .getLocalizedString("wmks.console.vm.disconnected");
            throw new IllegalStateException(errorMsg);
         }
         // retrieve the mks ticket
         // retry three times in the case of an error
         try {
            // Three retries mean up to four acquireTicket calls, with a one-second pause before
            // each retry.
            ticket = retrieveMksTicket(virtualMachine, 3);
         } catch (NoPermission exception) {
            _logger.error("The MKS ticket for " + virtualMachine.getName()
                  + " could not be retrieved - no permissons", exception);
            String errorMsg = I18nUtil
                  .getLocalizedString("wmks.console.permissionDenied");
            throw new IllegalStateException(errorMsg);
         } catch (Exception exception) {
            // Any failure other than NoPermission is reported as the connection limit being
            // reached. The limit shown may be null if the VM config could not be read.
            Integer maxAllowedMksConnections = retreiveMaxMksConnections(virtualMachine);
            _logger.error("Unable to retrieve the MKS ticket for "
                  + virtualMachine.getName(), exception);
            String errorMsg = I18nUtil
                  .getLocalizedString("wmks.console.limit.reached");
            throw new IllegalStateException(String.format(errorMsg, maxAllowedMksConnections));
         }
      } finally {
         // Runs after a successful ticket and after every exception thrown once login has
         // succeeded.
         service.logout();
      }
      
      return ticket;
   }

   /**
    * Recurses with one fewer retry after a one-second sleep. With retries = 1 it makes an attempt,
    * sleeps, tries again with 0, and if that fails too it rethrows that last exception.
    */
   private VirtualMachine.Ticket retrieveMksTicket(VirtualMachine virtualMachine,
         int retries)
         throws Exception {
      try {
         return virtualMachine.acquireTicket(VirtualMachine.TicketType.mks.toString());
      } catch (Exception ex) {
         if (retries != 0) {
            Thread.sleep(1000);
            return retrieveMksTicket(virtualMachine, retries - 1);
         } else {
            throw ex;
         }
      }
   }

   /**
    * Returns null instead of throwing when the config or its value cannot be read, because its
    * only use is inside an error path.
    */
   private Integer retreiveMaxMksConnections(VirtualMachine virtualMachine) {
      Integer maxMksConnections = null;
      try {
         maxMksConnections = virtualMachine.getConfig().getMaxMksConnections();
      } catch (Exception ex) {
         _logger.debug("There was an error obtaining configuration for vm.");
      }
      return maxMksConnections;
   }

   /**
    * The reference type is the simple class name of VirtualMachine and the value is the raw vmId.
    */
   private VirtualMachine getVirtualMachine(String vmId, VcServiceImpl vcService) {
      ManagedObjectReference vmRef = new ManagedObjectReference(
            VirtualMachine.class.getSimpleName(), vmId);

      return (VirtualMachine) vcService.getManagedObject(vmRef);
   }

   private VcServiceImpl getVcService(String host, String serverGuid, String sessionTicket,
         String thumbprint) {
      LoginSpec loginSpec = new LoginSpec();
      loginSpec.serviceUrl = host;
      loginSpec.serviceGuid = serverGuid;
      loginSpec.cloneSessionTicket = sessionTicket;
      loginSpec.thumbprint = thumbprint;
      // Login uses an empty endpoint array; only the URL, GUID, clone ticket and thumbprint
      // identify the server.
      loginSpec.endpoints = new ServiceEndpointEx[] {};

      try {
         VcServiceImpl vcService = VcServiceImpl.newBuilder(loginSpec).build();
         vcService.login();
         return vcService;
      } catch (Exception e) {
         // Only an invalid-ticket message gets a second chance; the check is a substring match on
         // the exception message, and null messages skip it.
         if (e.getMessage() != null && e.getMessage().contains("vim.fault.InvalidTicket")) {
            // Get a new clone ticket for current session
            try {
               // Reuses the existing session registered for serverGuid to get a fresh clone
               // ticket, then retries with the same login spec.
               VcService service = VimSessionUtil.getService(serverGuid);
               SessionManager sessionManager = (SessionManager) ManagedObjectUtil.getManagedObject(
                     service.getServiceInstanceContent().sessionManager);

               loginSpec.cloneSessionTicket = sessionManager.acquireCloneTicket();

               // Try to login again, 2nd chance to login
               VcServiceImpl vcService = VcServiceImpl.newBuilder(loginSpec).build();
               vcService.login();
               return vcService;
            } catch (Exception ex) {
               _logger.error("Error enabling remote console", ex);
               return null;
            }
         } else {
            _logger.error("Error enabling remote console", e);
         }
      }

      // Reached only after a non-ticket login failure has been logged.
      return null;
   }
}

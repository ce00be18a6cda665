/*
 * Checks the compatibility results for a single VC service and for a linked group, above all the
 * localized error messages they build. One VC is started, and a VcService and a one-member
 * LinkedVcGroup are built against it. Results come from the static factories, with no login. The
 * group's messages reuse the per-VC messages: one failing VC yields that VC's message unchanged,
 * and several are joined after a summary sentence.
 */
package com.vmware.vise.vim.commons.vcservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupCompatibilityResult.LinkedVcGroupCompatibilityFailure;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult.VcServiceCompatibilityFailure;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupFactoryImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import standin.HostConfigurationService;
import standin.VcStandIn;

class CompatibilityResultTest {

   @Test
   void resultsAndTheirMessages() throws Exception {
      // Passed to the group factory and shut down in the finally block, so its threads end whether
      // or not the assertions pass.
      ExecutorService executor = Executors.newCachedThreadPool();
      try (VcStandIn vc = startVc("vc-one")) {
         VcService service = VcServiceImpl.newBuilder(loginSpec(vc, USER, PASSWORD), SIDECAR_URLS)
               .build();
         LinkedVcGroup group = new LinkedVcGroupFactoryImpl(executor, SIDECAR_URLS,
               new HostConfigurationService(new Properties())).create(loginSpec(vc, USER, PASSWORD));

         // A compatible result carries no error message, so its localized message is null.
         VcServiceCompatibilityResult compatible =
               VcServiceCompatibilityResult.createCompatibleResult(service);
         assertTrue(compatible.isCompatible());
         assertNull(compatible.getLocalizedErrorMessage());
         VcServiceCompatibilityResult esx = VcServiceCompatibilityResult.createIncompatibleResult(
               service, VcServiceCompatibilityFailure.ESX_HOSTS_ARE_NOT_SUPPORTED, "8.0");
         // With null for that version, the unsupported-version message names the VC's own version,
         // 8.0.2, read from the server.
         VcServiceCompatibilityResult old = VcServiceCompatibilityResult.createIncompatibleResult(
               service, VcServiceCompatibilityFailure.UNSUPPORTED_VERSION, null);
         assertFalse(esx.isCompatible());
         assertEquals("Web Client 8.0 does not support connecting to the ESX host 127.0.0.1 directly.",
               esx.getLocalizedErrorMessage());
         assertEquals("The vCenter Server 127.0.0.1 has version 8.0.2, which is not supported.",
               old.getLocalizedErrorMessage());

         assertTrue(LinkedVcGroupCompatibilityResult.createCompatibleResult(group).isCompatible());
         // With SOME_UNSUPPORTED_VCS and a single failing result, the group message is exactly
         // that result's message.
         assertEquals(esx.getLocalizedErrorMessage(),
               LinkedVcGroupCompatibilityResult.createIncompatibleResult(group,
                     LinkedVcGroupCompatibilityFailure.SOME_UNSUPPORTED_VCS, List.of(esx), "8.0")
                     .getLocalizedErrorMessage());
         // Two incompatible results in a group of one vCenter: none of them is compatible.
         assertEquals("None of the vCenter Servers in the group is compatible with Web Client 8.0: "
               + esx.getLocalizedErrorMessage() + ", " + old.getLocalizedErrorMessage(),
               LinkedVcGroupCompatibilityResult.getLocalizedErrorMessage(group,
                     List.of(esx, old), "8.0"));
      } finally {
         executor.shutdownNow();
      }
   }
}

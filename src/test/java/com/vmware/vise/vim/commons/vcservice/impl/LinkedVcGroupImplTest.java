/*
 * Checks LinkedVcGroupImpl, made through LinkedVcGroupFactoryImpl, against three VCs started fresh
 * for each test. groupSpec builds a login spec for VC A that lists the chosen VCs as endpoints.
 * The factory turns that spec into a group, and login connects the listed VCs. The tests cover
 * reaching each member and its managed objects, logout, login by a clone ticket, leaving out VCs
 * by a compatibility check or an ignore list, and trying a failed login again.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult.VcServiceCompatibilityFailure;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostConfigurationService;
import standin.VcStandIn;

class LinkedVcGroupImplTest {

   /**
    * JUnit makes a new test instance per test, so each test gets its own executor and factory;
    * stopVcs shuts the executor down.
    */
   private final ExecutorService _executor = Executors.newCachedThreadPool();
   private final LinkedVcGroupFactoryImpl _factory = new LinkedVcGroupFactoryImpl(_executor,
         SIDECAR_URLS, new HostConfigurationService(new Properties()));
   private VcStandIn _vcA;
   private VcStandIn _vcB;
   private VcStandIn _vcC;

   @BeforeEach
   void startVcs() throws Exception {
      // All three VCs start before each test, even when a test lists fewer, so stopVcs closes all
      // three.
      _vcA = startVc("vc-a");
      _vcB = startVc("vc-b");
      _vcC = startVc("vc-c");
   }

   @AfterEach
   void stopVcs() {
      _vcA.close();
      _vcB.close();
      _vcC.close();
      _executor.shutdownNow();
   }

   /**
    * Builds a VC endpoint whose GUID is the VC's instance UUID and whose URL is the VC's own;
    * nodeId also serves as the instance name.
    */
   private static ServiceEndpointEx endpoint(VcStandIn vc, String nodeId) {
      return ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(), nodeId,
            vc.getInstanceUuid(), nodeId, vc.getUrl(), null);
   }

   /** A's spec listing the VCs of the group. */
   private LoginSpec groupSpec(VcStandIn... vcs) {
      // Credentials always come from A, whichever VCs are listed, and the tests expect A back as
      // the startup VC.
      LoginSpec spec = loginSpec(_vcA, USER, PASSWORD);
      // Matches the GUID the tests expect from getStartUpVcService.
      spec.serviceGuid = _vcA.getInstanceUuid();
      spec.endpoints = new ServiceEndpointEx[vcs.length];
      for (int i = 0; i < vcs.length; i++) {
         // Node ids follow list position: node-0, node-1 and so on.
         spec.endpoints[i] = endpoint(vcs[i], "node-" + i);
      }
      return spec;
   }

   private static ManagedObjectReference serviceInstanceOf(VcStandIn vc) {
      // A ServiceInstance reference carrying the VC's instance UUID; getManagedObject resolves it
      // against that member, so B's UUID yields B's ServiceInstance.
      return new ManagedObjectReference("ServiceInstance", "ServiceInstance", vc.getInstanceUuid());
   }

   @Test
   void createConnectsTheListedVcsLogsThemInAndReachesEach() throws Exception {
      LinkedVcGroup group = _factory.create(groupSpec(_vcA, _vcB));
      // login connects both listed VCs, so two services, two endpoints and a reachable peer
      // follow.
      group.login();

      assertEquals(2, group.getVcServices().size());
      assertEquals(_vcA.getInstanceUuid(), group.getStartUpVcService().getServiceGuid());
      assertEquals(_vcB.getUrl(), group.getVcService(_vcB.getInstanceUuid()).getServiceUrl());
      assertEquals(2, group.getServiceEndPoints().length);
      assertEquals(_vcB.getUrl(),
            group.getServiceEndpoint(_vcB.getInstanceUuid(), ServiceProtocol.vimApi).getUrl());
      // The stub is bound to B, shown by retrieveContent reporting B's instance UUID.
      ServiceInstance peer = (ServiceInstance) group.getManagedObject(serviceInstanceOf(_vcB));
      assertEquals(_vcB.getInstanceUuid(), peer.retrieveContent().getAbout().getInstanceUuid());

      // Held across logout to check that logout disconnects each member itself, not only the
      // group.
      VcService peerService = group.getVcService(_vcB.getInstanceUuid());
      group.logout();
      assertFalse(peerService.getConnectionInfo().getConnectionState());
      // After logout the group resolves no managed object for its members.
      assertNull(group.getManagedObject(serviceInstanceOf(_vcB)));
   }

   @Test
   void aCloneTicketLogsInTheStartupVcAndThePeersBySessionTicket() throws Exception {
      // A separate session on A supplies the clone ticket, and the spec then has no user name or
      // password, so the group can only log in by that ticket.
      VcServiceImpl existing = VcServiceImpl.newBuilder(loginSpec(_vcA, USER, PASSWORD),
            SIDECAR_URLS).build();
      existing.login();
      LoginSpec spec = groupSpec(_vcA, _vcB);
      spec.userName = null;
      spec.password = null;
      spec.cloneSessionTicket = existing.acquireSessionCloneTicket();

      LinkedVcGroup group = _factory.create(spec);
      group.login();

      for (VcService vc : group.getVcServices()) {
         // Each member, B included, has a session for the ticket's user, so the peers are logged
         // in too, not only A.
         assertEquals(USER, vc.getConnectionInfo().getUserSession().userName);
      }
      assertEquals(2, group.getVcServices().size());
   }

   @Test
   void incompatibleAndIgnoredVcsAreLeftOut() throws Exception {
      // Lists all three VCs, then removes B by the compatibility check and C by the ignore list.
      LoginSpec spec = groupSpec(_vcA, _vcB, _vcC);
      // The same VC under another node id: not an equal endpoint, ignored by its GUID.
      List<ServiceEndpointEx> toIgnore = List.of(endpoint(_vcC, "elsewhere"));

      // The check marks B incompatible and every other VC compatible; the null arguments are left
      // unset.
      LinkedVcGroup group = _factory.create(spec,
            vc -> vc.getServiceGuid().equals(_vcB.getInstanceUuid())
                  ? VcServiceCompatibilityResult.createIncompatibleResult(vc,
                        VcServiceCompatibilityFailure.SUPPORTED_VERSIONS_MISSING, null)
                  : VcServiceCompatibilityResult.createCompatibleResult(vc),
            new HostConfigurationService(new Properties()), null, null, null, toIgnore);
      group.login();

      // Only A remains, and it is still the startup VC.
      assertEquals(1, group.getVcServices().size());
      assertEquals(_vcA.getInstanceUuid(), group.getStartUpVcService().getServiceGuid());
      VcServiceCompatibilityResult incompatible = group.getIncompatibleVcs().iterator().next();
      assertEquals(_vcB.getInstanceUuid(), incompatible.getVcService().getServiceGuid());
      // The incompatible VC is reported through getIncompatibleVcs but not left connected.
      assertFalse(incompatible.getVcService().getConnectionInfo().getConnectionState());
   }

   @Test
   void aFailedLoginCanBeTriedAgain() throws Exception {
      // A group of A alone with a wrong password, so every login attempt is refused.
      LoginSpec spec = groupSpec(_vcA);
      spec.password = "wrong";
      LinkedVcGroup group = _factory.create(spec);

      assertThrows(Exception.class, group::login);
      // Not taken for logged in: the second try reaches the VC again and fails too.
      assertThrows(Exception.class, group::login);
      // After both failed attempts the group holds no services.
      assertTrue(group.getVcServices().isEmpty());
   }
}

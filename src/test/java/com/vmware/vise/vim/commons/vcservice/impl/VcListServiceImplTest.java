/*
 * Checks VcListServiceImpl, which keeps per-user lists of alien VCs, each held in a linked group
 * from the factory. Each test starts one VC and binds a session through bindSession. The
 * credentials registry of the bound session's user is where passwords land. Adding logs in and
 * registers credentials, listing hides the password, and removing logs out and drops them.
 * Switching between bound sessions shows that each user's list and credentials stay apart.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.unbindSession;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vise.vim.commons.AlienVcDescriptor;
import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternal;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternalHelper;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import standin.HostConfigurationService;
import standin.HostSamlToken;
import standin.VcStandIn;

class VcListServiceImplTest {

   private final ExecutorService _executor = Executors.newCachedThreadPool();
   private final LinkedVcGroupFactoryImpl _factory = new LinkedVcGroupFactoryImpl(_executor,
         SIDECAR_URLS, new HostConfigurationService(new Properties()));
   /**
    * Uses the factory above to build the groups that hold added VCs.
    */
   private final VcListServiceImpl _vcList = new VcListServiceImpl(_factory);
   private VcStandIn _vc;

   @BeforeEach
   void startVcAndBindSession() throws Exception {
      _vc = startVc("alien");
      // addAlienVc and the lists work on the current session, so one must be bound before each
      // test.
      bindSession();
   }

   @AfterEach
   void stopVcAndUnbindSession() {
      unbindSession();
      _vc.close();
      _executor.shutdownNow();
   }

   /** The credentials registry of the bound session's user. */
   private static AuthDataRegistryInternal authData() {
      // Cast to the internal interface so stored credentials can be read back by URL.
      return (AuthDataRegistryInternal) AuthDataRegistryInternalHelper.getAuthDataRegistry();
   }

   private AlienVcDescriptor withPassword(VcStandIn vc) {
      // AuthData with only a user name and password; the first slot takes a token, as the token
      // test shows.
      return AlienVcDescriptor.newBuilder(vc.getUrl(), new AuthData(null, null, USER, PASSWORD))
            .build();
   }

   @Test
   void addWithPasswordListsRegistersAndRemoves() throws Exception {
      // The SSO domain is passed in and must come back unchanged from the added service.
      SsoDomain domain = new SsoDomain("corp", "corp.local", "REMOTE");
      VcService added = _vcList.addAlienVc(AlienVcDescriptor.newBuilder(_vc.getUrl(),
            new AuthData(null, null, USER, PASSWORD)).ssoDomain(domain).build());

      assertTrue(added.isAlienVc());
      assertEquals(domain, added.getSsoDomain());
      // The password is stored under the VC's URL in the bound user's registry.
      assertEquals(PASSWORD, authData().get(_vc.getUrl()).getPassword());
      List<AlienVcDescriptor> listed = _vcList.currentUserVcsList();
      assertEquals(1, listed.size());
      assertEquals(_vc.getInstanceUuid(), listed.get(0).getGuid());
      assertTrue(listed.get(0).isConnected());
      assertEquals(USER, listed.get(0).getAuthData().getUserName());
      // Listed descriptors keep the user name but drop the password.
      assertNull(listed.get(0).getAuthData().getPassword());

      assertSame(added, _vcList.findRegisteredVc(AlienVcDescriptor.newBuilder(
            "http://127.0.0.1:" + _vc.getPort() + "/other", null).build()));
      // Adding the same VC again returns the service already registered instead of a new one.
      assertSame(added, _vcList.addAlienVc(withPassword(_vc)));

      // Removal returns the group that held the VC, logs it out and clears the stored credentials.
      LinkedVcGroup removed = _vcList.removeAlienVc(withPassword(_vc));
      assertSame(added, removed.getStartUpVcService());
      assertTrue(_vcList.currentUserVcsList().isEmpty());
      assertNull(authData().get(_vc.getUrl()));
      assertFalse(added.getConnectionInfo().getConnectionState());
   }

   @Test
   void addWithTokenLogsInByTokenAndRemovesByGuid() throws Exception {
      // The token stays valid for 60,000 ms, one minute from now, so the login happens while it
      // holds.
      HostSamlToken token = new HostSamlToken(USER, new Date(System.currentTimeMillis() + 60_000));
      VcService added = _vcList.addAlienVc(AlienVcDescriptor.newBuilder(_vc.getUrl(),
            new AuthData(token, null, null, null)).build());

      // No password is given, so the session belongs to the token's user.
      assertEquals(USER, added.getConnectionInfo().getUserSession().userName);
      // The listed descriptor hands back the very token object that was added.
      assertSame(token, _vcList.currentUserVcsList().get(0).getAuthData().getToken());
      assertSame(added, _vcList.removeAlienVcByGuid(_vc.getInstanceUuid()).getStartUpVcService());
      // After removal by GUID the VC is no longer found.
      assertNull(_vcList.findRegisteredVc(withPassword(_vc)));
   }

   @Test
   void aGuidAlreadyRegisteredIsNotAddedAgain() throws Exception {
      VcService added = _vcList.addAlienVc(withPassword(_vc));
      // A second server with the same instance UUID at another URL.
      try (VcStandIn sameGuid = new VcStandIn(_vc.getInstanceUuid(), "8.0.2", "copy")
            .user(USER, PASSWORD).versionIds("6.6").start()) {

         // Registration goes by GUID: the first service comes back, no second group is added, and
         // no credentials are stored for the second URL.
         assertSame(added, _vcList.addAlienVc(withPassword(sameGuid)));
         assertEquals(1, _vcList.currentUserVcs().getLinkedVcGroups().length);
         assertNull(authData().get(sameGuid.getUrl()));
      }
   }

   @Test
   void aGroupOfSeveralVcsIsNotRemovedAsAnAlienVc() throws Exception {
      try (VcStandIn peer = startVc("peer")) {
         // A two-member group with the alien VC as startup VC, added straight to the user's list.
         LoginSpec spec = loginSpec(_vc, USER, PASSWORD);
         spec.serviceGuid = _vc.getInstanceUuid();
         spec.endpoints = new ServiceEndpointEx[] {
               ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(), "n1",
                     _vc.getInstanceUuid(), "alien", _vc.getUrl(), null),
               ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(), "n2",
                     peer.getInstanceUuid(), "peer", peer.getUrl(), null) };
         LinkedVcGroup group = _factory.create(spec);
         group.login();
         _vcList.currentUserVcs().addLinkedVcGroup(group);

         // A group with a peer is not removed as an alien VC: null comes back, and the group stays
         // listed and connected.
         assertNull(_vcList.removeAlienVc(withPassword(_vc)));
         assertEquals(1, _vcList.currentUserVcs().getLinkedVcGroups().length);
         assertTrue(group.getStartUpVcService().getConnectionInfo().getConnectionState());
      }
   }

   @Test
   void eachUserKeepsCredentialsOfTheSameAlienVc() throws Exception {
      // A second account on the same VC, for the second session's user.
      _vc.user("kim@alien.test", "pw-kim");
      // bindSession returns the bound session so the test can switch back to it later with
      // bindSession(first).
      MockHttpSession first = bindSession();
      _vcList.addAlienVc(withPassword(_vc));
      MockHttpSession second = bindSession();
      _vcList.addAlienVc(AlienVcDescriptor.newBuilder(_vc.getUrl(),
            new AuthData(null, null, "kim@alien.test", "pw-kim")).build());

      bindSession(first);
      assertEquals(USER, _vcList.currentUserVcsList().get(0).getAuthData().getUserName());
      bindSession(second);
      // Removing in the second session touches only that session's entry.
      assertNotNull(_vcList.removeAlienVc(withPassword(_vc)));
      bindSession(first);
      AlienVcDescriptor kept = _vcList.currentUserVcsList().get(0);
      assertEquals(USER, kept.getAuthData().getUserName());
      // The first session's VC is still connected under its own user, so removal in one session
      // did not log out the other.
      assertTrue(kept.isConnected());
   }
}

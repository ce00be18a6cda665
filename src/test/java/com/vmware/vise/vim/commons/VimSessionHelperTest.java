/*
 * Tests VimSessionHelper's per-session state. Each client id has its own LinkedVcGroupRegistry,
 * through which servers, SSO domains and tokens are found by guid; registry listeners hear each
 * change in order, with the client id; and data can be set and read for the current session, a
 * given session or a client id. Each test first starts a VcStandIn server and binds a session, and
 * afterwards unbinds the session and stops the server and executor; groups are created and logged
 * in against that server only where a test needs them.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.token;
import static standin.VcTestSupport.unbindSession;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener.Event;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener.Event.GroupOp;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupFactoryImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import standin.HostConfigurationService;
import standin.VcStandIn;

class VimSessionHelperTest {

   private static final VimSessionHelper HELPER = VimSessionHelper.getInstance();

   private final ExecutorService _executor = Executors.newCachedThreadPool();
   private VcStandIn _vc;
   private MockHttpSession _session;

   @BeforeEach
   void startVcAndBindSession() throws Exception {
      _vc = startVc("vc-one");
      // Binding makes this the current session, which the no-argument forms of getData, setData
      // and getLinkedVcGroupRegistry read.
      _session = bindSession();
   }

   @AfterEach
   void stopVcAndUnbindSession() {
      unbindSession();
      _vc.close();
      _executor.shutdownNow();
   }

   private LinkedVcGroup loggedInGroup(SsoDomain domain) throws Exception {
      LoginSpec spec = loginSpec(_vc, USER, PASSWORD);
      // The domain set here is what getSsoDomain later reports for the server's guid.
      spec.ssoDomain = domain;
      LinkedVcGroup group = new LinkedVcGroupFactoryImpl(_executor, SIDECAR_URLS,
            new HostConfigurationService(new Properties())).create(spec);
      group.login();
      return group;
   }

   private static MockHttpSession otherSession() {
      MockHttpSession other = new MockHttpSession();
      // A fresh client id gives this session its own registry and data, apart from the bound one.
      SessionUtil.setClientId(other, UUID.randomUUID().toString());
      return other;
   }

   @Test
   void eachClientHasItsRegistryAndItsVcsAreFoundByGuid() throws Exception {
      SsoDomain domain = new SsoDomain("corp", "corp.local", "REMOTE");
      LinkedVcGroupRegistry registry = HELPER.getLinkedVcGroupRegistry();
      // The bound session's registry is the same object found by its client id, while another
      // session gets a different registry.
      assertSame(registry, HELPER.getLinkedVcGroupRegistryByClientId(HELPER.getClientId(_session)));
      assertNotSame(registry, HELPER.getLinkedVcGroupRegistry(otherSession()));

      LinkedVcGroup group = loggedInGroup(domain);
      registry.addLinkedVcGroup(group);
      SamlTokenEx token = token(USER, domain);
      // Tokens are kept under SSO_TOKENS as a map from domain to token; getToken finds the
      // server's domain and then looks its token up there.
      HELPER.setData(AuthSessionUtil.SSO_TOKENS, Map.of(domain, token));

      assertSame(group.getStartUpVcService(), HELPER.getService(_vc.getInstanceUuid()));
      assertEquals(domain, HELPER.getSsoDomain(_vc.getInstanceUuid()));
      assertSame(token, HELPER.getToken(_vc.getInstanceUuid()));
      // A guid that no group knows gives the local SSO domain and a null token, not an exception.
      assertEquals(SsoDomainHelper.getLocal(), HELPER.getSsoDomain("unknown"));
      assertNull(HELPER.getToken("unknown"));
   }

   @Test
   void listenersHearEachChangeOfTheRegistry() throws Exception {
      LinkedVcGroupRegistry registry = HELPER.getLinkedVcGroupRegistry();
      List<Event> events = new ArrayList<>();
      registry.addLinkedVcGroupRegistryListener(events::add);
      LinkedVcGroup group = loggedInGroup(SsoDomainHelper.getLocal());

      // addStartupLinkedVcGroup raises two events, add then addTag, as the expected list below
      // shows; the second addTag comes from the explicit "mine" tag.
      registry.getUtils().addStartupLinkedVcGroup(group);
      assertSame(group, registry.getLinkedGroupByServiceUuid(_vc.getInstanceUuid()));
      assertTrue(HELPER.isStartupGroup(registry, group));
      registry.addTag(group, "mine");
      assertArrayEquals(new LinkedVcGroup[] { group }, registry.getLinkedVcGroupsByTag("mine"));
      registry.removeTag(group, "mine");
      // Removing the group also drops it from the guid lookup and from the startup groups, as the
      // next two checks show.
      registry.removeLinkedVcGroup(group);

      assertNull(registry.getLinkedGroupByServiceUuid(_vc.getInstanceUuid()));
      assertEquals(0, registry.getUtils().getStartupLinkedVcGroups().length);
      List<GroupOp> ops = new ArrayList<>();
      for (Event event : events) {
         ops.add(event.operation);
         // Every event carries the client id of the bound session.
         assertEquals(HELPER.getClientId(_session), event.clientId);
      }
      assertEquals(List.of(GroupOp.add, GroupOp.addTag, GroupOp.addTag, GroupOp.removeTag,
            GroupOp.remove), ops);
   }

   @Test
   void sessionDataIsKeptPerSessionInEachForm() {
      HELPER.setData("plain", "current");
      // The flagged form writes to the bound session too, which is then passed explicitly to read
      // the value back.
      HELPER.setData("flagged", "current too", true);
      MockHttpSession other = otherSession();
      // Data written to another session, whether by session or by client id, is not seen by the
      // bound session's no-argument getData.
      HELPER.setData("given", "other", other, true);
      HELPER.setData("byClient", "other too", HELPER.getClientId(other));

      assertEquals("current", HELPER.getData("plain"));
      assertEquals("current too", HELPER.getData("flagged", _session));
      assertEquals("other", HELPER.getData("given", other));
      assertNull(HELPER.getData("given"));
      assertEquals("other too", HELPER.getData("byClient", HELPER.getClientId(other)));
      assertNull(HELPER.getData("byClient"));
   }

   @Test
   void setDataByClientIdOnAnInvalidatedSessionThrowsOnlyWhenAsked() {
      String clientId = HELPER.getClientId(_session);
      // After invalidation the client id no longer finds a data container.
      _session.invalidate();

      // Without the flag the write does not throw; with true the same write throws
      // SessionDataContainerMissingException.
      HELPER.setData("note", "late", clientId);
      assertThrows(SessionDataContainerMissingException.class,
            () -> HELPER.setData("note", "late", clientId, true));
   }
}

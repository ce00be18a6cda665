/*
 * Tests how MixedUtil turns Java exceptions into VMODL faults, folds exception lists into a
 * CompositeException, escapes entity names and recognises local hosts. It also maps socket
 * failures to PeerVcConnectionError, which needs a bound session whose registered group holds the
 * server at the failing address. For that reason the middle test starts a VcStandIn server, binds
 * the session and registers the group before asking, and undoes both in finally.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.registeredGroup;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.unbindSession;

import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import standin.VcStandIn;

class MixedUtilTest {

   @Test
   void exceptionsBecomeFaults() {
      InvalidLogin invalidLogin = new InvalidLogin();
      // A value that already is a fault comes back as the same object, and getVimException unwraps
      // an InvocationTargetException to its target.
      assertSame(invalidLogin, MixedUtil.getMethodFault(invalidLogin));
      assertSame(invalidLogin,
            MixedUtil.getVimException(new InvocationTargetException(invalidLogin)));
      // With no target to unwrap, getVimException yields null.
      assertNull(MixedUtil.getVimException(new InvocationTargetException(null)));

      RuntimeFault runtimeFault = MixedUtil.getRuntimeFault("lost");
      // A non-fault exception, even one caused by a fault, is wrapped in a new fault whose cause
      // is that exception itself, not the inner fault, as the instance check below shows.
      MethodFault wrapped = MixedUtil.getMethodFault(new IllegalStateException(runtimeFault));
      assertSame(runtimeFault, MixedUtil.getMethodFault(runtimeFault));
      assertInstanceOf(IllegalStateException.class, wrapped.getCause());
      IllegalStateException plain = new IllegalStateException("plain");
      // getRuntimeFault keeps the given exception, by identity, as the fault cause.
      assertSame(plain, MixedUtil.getRuntimeFault(plain).getFaultCause());

      NotAuthenticatedError lostSession = new NotAuthenticatedError();
      // A NotAuthenticatedError found as the cause is returned as is, and even an Error such as
      // AssertionError yields some Exception rather than null or a throw.
      assertSame(lostSession, MixedUtil.getVimException(new RuntimeException(lostSession)));
      assertInstanceOf(Exception.class, MixedUtil.getVimException(new AssertionError("x")));

      // In a mixed list the fault keeps its place as is, while the plain exception is wrapped and
      // becomes the cause of the second entry.
      CompositeException composite = MixedUtil.constructCompositeException(
            List.of(invalidLogin, plain));
      assertSame(invalidLogin, composite.getExceptions().get(0));
      assertSame(plain, composite.getExceptions().get(1).getCause());
      // Adding one exception to a composite of two gives three, so the existing entries are kept.
      CompositeException added = MixedUtil.addToCompositeException(composite, List.of(plain));
      assertEquals(3, added.getExceptions().size());
      // An empty list gives null, not an empty composite.
      assertNull(MixedUtil.constructCompositeException(List.of()));
   }

   @Test
   void aSocketFailureToARegisteredVcIsAPeerVcConnectionError() throws Exception {
      ExecutorService executor = Executors.newCachedThreadPool();
      try (VcStandIn vc = startVc("vc-one")) {
         bindSession();
         registeredGroup(vc, executor);
         // The error message names the server address without the /sdk path, so the refused
         // address is built the same way to match it.
         String vcUrl = vc.getUrl().replace("/sdk", "");

         // The address in the ConnectException's message is matched against the registered
         // servers; a match turns the failure into a PeerVcConnectionError with the message
         // checked below.
         Exception error = MixedUtil.getVimException(
               new RuntimeException(new ConnectException("Connect to " + vcUrl + " refused")));
         assertInstanceOf(PeerVcConnectionError.class, error);
         assertEquals("Cannot connect to the vCenter Server at " + vcUrl + ".", error.getMessage());
         // A message naming no registered server gives null from newVcConnectionError.
         assertNull(MixedUtil.newVcConnectionError(new ConnectException("to elsewhere")));

         // The custom field manager is found through the server whose guid the reference carries;
         // an unknown guid gives null rather than an exception.
         assertNotNull(MixedUtil.getCustomFieldManager(
               new ManagedObjectReference("Folder", "group-d1", vc.getInstanceUuid())));
         assertNull(MixedUtil.getCustomFieldManager(
               new ManagedObjectReference("Folder", "group-d1", "unknown")));
      } finally {
         unbindSession();
         executor.shutdownNow();
      }
   }

   @Test
   void entityNamesAndHosts() {
      String escaped = MixedUtil.escapeVimEntityNameSpecialChars("a/b\\c%2f");
      // Slash, backslash and percent become %2f, %5c and %25, so an existing %2f in a name turns
      // into %252f and still comes back unchanged on the next line.
      assertEquals("a%2fb%5cc%252f", escaped);
      assertEquals("a/b\\c%2f", MixedUtil.unescapeVimEntityNameSpecialChars(escaped));
      // Unescaping also accepts the upper-case %2F.
      assertEquals("/", MixedUtil.unescapeVimEntityNameSpecialChars("%2F"));
      // The IPv6 loopback ::1 counts as local.
      assertTrue(MixedUtil.isLocalhost("::1"));
      assertFalse(MixedUtil.isLocalhost("vc.example"));
   }
}

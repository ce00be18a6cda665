/*
 * Exercises ManagedObjectUtil's conversion between references and uid strings, its folder checks,
 * which need both the Folder type and a matching value, and the lookup of a live managed object
 * for a reference. The lookup works only while a session is bound and a group holding the server
 * with that guid is registered. The third test therefore starts a VcStandIn server, binds the
 * session and registers the group, and in finally unbinds the session and stops the executor.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.registeredGroup;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.unbindSession;

import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import standin.VcStandIn;

class ManagedObjectUtilTest {

   @Test
   void referencesGoToStringsAndBack() {
      ManagedObjectReference folder = new ManagedObjectReference("Folder", "group-v3", "vc-1");
      // The uid has the form urn:vmomi:type:value:serverGuid, as the next assert shows;
      // stringToMoref parses it back, and areEqual compares the parsed copy with the original.
      String uid = ManagedObjectUtil.morefToString(folder);

      assertEquals("urn:vmomi:Folder:group-v3:vc-1", uid);
      assertTrue(ManagedObjectUtil.areEqual(folder, ManagedObjectUtil.stringToMoref(uid)));
      // A trailing colon with nothing after it gives a null server guid, not an empty one; an
      // empty value slot in the middle likewise gives a null value, checked just below.
      ManagedObjectReference withoutGuid = ManagedObjectUtil.stringToMoref("urn:vmomi:Folder:group-d1:");
      assertEquals("group-d1", withoutGuid.getValue());
      assertNull(withoutGuid.getServerGuid());
      String withoutValue = ManagedObjectUtil.morefToString(new ManagedObjectReference("Datastore", null, "vc-1"));
      assertEquals("urn:vmomi:Datastore::vc-1", withoutValue);
      assertNull(ManagedObjectUtil.stringToMoref(withoutValue).getValue());
      // Any prefix other than urn:vmomi makes stringToMoref return null instead of throwing.
      assertNull(ManagedObjectUtil.stringToMoref("urn:other:Folder:group-d1:vc-1"));
      assertEquals(Folder.class, ManagedObjectUtil.getType(folder));
   }

   @Test
   void folderChecksReadTheFolderValue() {
      ManagedObjectReference root = ManagedObjectUtil.getRootFolder("vc-1");

      assertTrue(ManagedObjectUtil.isRootFolder(root));
      // The root folder also passes the datacenter folder check, so the two checks can both be
      // true for one reference.
      assertTrue(ManagedObjectUtil.isDatacenterFolder(root));
      assertTrue(ManagedObjectUtil.isVmFolder(new ManagedObjectReference("Folder", "group-v3", "vc-1")));
      assertTrue(ManagedObjectUtil.isHostFolder(new ManagedObjectReference("Folder", "group-h4", "vc-1")));
      // The same group-s5 value passes the storage check but not the network check, so these two
      // don't overlap for this value.
      assertFalse(ManagedObjectUtil.isNetworkFolder(new ManagedObjectReference("Folder", "group-s5", "vc-1")));
      assertTrue(ManagedObjectUtil.isStorageFolder(new ManagedObjectReference("Folder", "group-s5", "vc-1")));
      // The type is checked too: a Datacenter reference whose value would pass the VM folder check
      // is rejected.
      assertFalse(ManagedObjectUtil.isVmFolder(new ManagedObjectReference("Datacenter", "group-v3", "vc-1")));
   }

   @Test
   void aReferenceReachesTheVcOfItsGuidThroughTheSession() throws Exception {
      ExecutorService executor = Executors.newCachedThreadPool();
      try (VcStandIn vc = startVc("vc-one")) {
         bindSession();
         // getManagedObject resolves the reference's server guid through the registry of the bound
         // session, so the binding and the registered group must both exist before it is called.
         registeredGroup(vc, executor);

         ServiceInstance serviceInstance = ManagedObjectUtil.getManagedObject(
               new ManagedObjectReference("ServiceInstance", "ServiceInstance", vc.getInstanceUuid()));
         assertEquals(vc.getInstanceUuid(),
               serviceInstance.retrieveContent().getAbout().getInstanceUuid());
         // A guid that no registered group knows makes the lookup throw IllegalStateException
         // rather than return null.
         assertThrows(IllegalStateException.class, () -> ManagedObjectUtil.getManagedObject(
               new ManagedObjectReference("ServiceInstance", "ServiceInstance", "unknown")));
      } finally {
         // Unbinding in finally keeps the session from reaching later tests even when an assert
         // fails; shutdownNow stops the executor the group was given.
         unbindSession();
         executor.shutdownNow();
      }
   }
}

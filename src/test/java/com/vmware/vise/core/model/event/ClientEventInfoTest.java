/*
 * Checks that event details and event arguments survive conversion into the client-side info
 * types. A detail copied into ClientEventDetailInfo and rebuilt with makeEventDetail keeps its key
 * name, category and format, and an entity argument wrapped in ClientEventEntityInfo gives its
 * name and the very reference object it holds.
 */
package com.vmware.vise.core.model.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.event.AlarmEventArgument;
import com.vmware.vim.binding.vim.event.EventDescription.EventDetail;
import com.vmware.vim.binding.vim.event.VmEventArgument;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.jupiter.api.Test;

class ClientEventInfoTest {

   @Test
   void anEventDetailGoesToTheClientAndBack() {
      EventDetail detail = new EventDetail();
      detail.key = new TypeNameImpl("VmPoweredOnEvent");
      detail.category = "info";
      detail.fullFormat = "{vm.name} is powered on";

      // The detail goes into the client form and back again, so a field dropped in either
      // direction fails one of the three checks below.
      EventDetail back = new ClientEventDetailInfo(detail).makeEventDetail();

      assertEquals("VmPoweredOnEvent", back.getKey().getName());
      assertEquals("info", back.category);
      assertEquals("{vm.name} is powered on", back.fullFormat);
   }

   @Test
   void anEntityArgumentGivesItsNameAndItsOwnReference() {
      ManagedObjectReference vmRef = new ManagedObjectReference("VirtualMachine", "vm-1", "vc-1");
      VmEventArgument vm = new VmEventArgument();
      vm.name = "web-01";
      vm.vm = vmRef;
      ManagedObjectReference alarmRef = new ManagedObjectReference("Alarm", "alarm-2", "vc-1");
      AlarmEventArgument alarm = new AlarmEventArgument();
      alarm.name = "cpu";
      alarm.alarm = alarmRef;

      ClientEventEntityInfo vmInfo = new ClientEventEntityInfo(vm);
      assertEquals("web-01", vmInfo.name);
      // assertSame rather than assertEquals: the wrapper hands back the argument's own reference
      // object.
      assertSame(vmRef, vmInfo.entity);
      // The alarm argument keeps its reference in alarm rather than vm, yet entity still returns
      // it, so the wrapper reads whichever field the argument's type carries.
      assertSame(alarmRef, new ClientEventEntityInfo(alarm).entity);
   }
}

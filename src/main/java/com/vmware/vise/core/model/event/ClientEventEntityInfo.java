package com.vmware.vise.core.model.event;

import com.vmware.vim.binding.vim.event.AlarmEventArgument;
import com.vmware.vim.binding.vim.event.ComputeResourceEventArgument;
import com.vmware.vim.binding.vim.event.DatacenterEventArgument;
import com.vmware.vim.binding.vim.event.DatastoreEventArgument;
import com.vmware.vim.binding.vim.event.DvsEventArgument;
import com.vmware.vim.binding.vim.event.HostEventArgument;
import com.vmware.vim.binding.vim.event.ManagedEntityEventArgument;
import com.vmware.vim.binding.vim.event.NetworkEventArgument;
import com.vmware.vim.binding.vim.event.ResourcePoolEventArgument;
import com.vmware.vim.binding.vim.event.VmEventArgument;

/**
 * POJO which contains Event entity information to be provided to the client.
 *
 */
public class ClientEventEntityInfo {
   /** Entity name or id.*/
   public String name;

   /** Entity managed object reference.*/
   public Object entity;

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final ComputeResourceEventArgument arg) {
      // Each constructor copies the argument's display name and the one reference field that
      // belongs to that argument type; a null argument throws here.
      this.name = arg.name;
      this.entity = arg.computeResource;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final DatacenterEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.datacenter;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final DatastoreEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.datastore;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final DvsEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.dvs;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final HostEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.host;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final NetworkEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.network;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final VmEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.vm;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final ManagedEntityEventArgument arg) {
      // The generic entity argument fills the same two fields, so callers can handle any argument
      // kind alike once converted.
      this.name = arg.name;
      this.entity = arg.entity;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final AlarmEventArgument arg) {
      // For alarm arguments the stored reference is the alarm, not the entity the alarm fired on.
      this.name = arg.name;
      this.entity = arg.alarm;
   }

   /**
    * EventInfo constructor.
    * @param arg src server event argument object
    */
   public ClientEventEntityInfo(final ResourcePoolEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.resourcePool;
   }
}

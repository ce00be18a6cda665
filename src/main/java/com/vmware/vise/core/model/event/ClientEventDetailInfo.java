package com.vmware.vise.core.model.event;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.event.EventDescription.EventDetail;

/**
 * POJO which contains Event detail information to be provided to the client.
 *
 */
public class ClientEventDetailInfo {
   /** Event category of this EventDetail. */
   public String category;

   /** The description string for this Event. */
   public String description;

   /** The format string if this VM is on a ComputeResource. */
   public String formatOnComputeResource;

   /** The format string if this VM is on a Datacenter. */
   public String formatOnDatacenter;

   /** The format string if this VM is on a Host.  */
   public String formatOnHost;

   /** The format string if this VM is on a Vm.  */
   public String formatOnVm;

   /** The format string when used with the arguments. */
   public String fullFormat;

   /** Event key for this EventDetail. */
   public String key;

   /** Long Description. */
   public String longDescription;

   /**
    * Default constructor for ClientEventDetailInfo.
    */
   public ClientEventDetailInfo() {
   }

   /**
    * ClientEventDetailInfo constructor.
    *
    * @param src
    *           Server event detail.
    */
   public ClientEventDetailInfo(final EventDetail src) {
      this.category = src.category;
      this.description = src.description;
      this.formatOnComputeResource = src.formatOnComputeResource;
      this.formatOnDatacenter = src.formatOnDatacenter;
      this.formatOnHost = src.formatOnHost;
      this.formatOnVm = src.formatOnVm;
      this.fullFormat = src.fullFormat;
      // The server key is a type name, so only its name string is kept; a null key makes this line
      // throw.
      this.key = src.getKey().getName();
      this.longDescription = src.longDescription;
   }

   /**
    * Create server representation.
    *
    * @return EventDetail
    *            EventDetail representation for the server.
    *
    */
   public EventDetail makeEventDetail() {
      // Rebuilds a new server detail from the client fields; the key string is wrapped back into a
      // type name, so a round trip keeps the name but not the original key object.
      final EventDetail ed = new EventDetail();
      ed.category = this.category;
      ed.description = this.description;
      ed.formatOnComputeResource = this.formatOnComputeResource;
      ed.formatOnDatacenter = this.formatOnDatacenter;
      ed.formatOnHost = this.formatOnHost;
      ed.formatOnVm = this.formatOnVm;
      ed.fullFormat = this.fullFormat;
      // A null key is passed straight to the type name constructor.
      ed.key = new TypeNameImpl(this.key);
      ed.longDescription = this.longDescription;
      return ed;
   }
}

package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * Listens for changes in the LinkedVcGroupRegistry.
 */
public interface LinkedVcGroupRegistryListener {

   /**
    * Contains the event notifications
    */
   static class Event {
      /**
       * An enum for the type of operation that happened.
       */
      public static enum GroupOp {
         /**
          * The tag operations carry the affected tag in the event's tag field. For group add and
          * remove the tag may be null.
          */
         add, remove, addTag, removeTag
      }

      public final LinkedVcGroup group;
      public final String tag;
      /**
       * Left mutable, unlike the other fields. It may be null when the event fires as a user
       * session closes.
       */
      public String clientId;
      public final GroupOp operation;
      /**
       * Create the event.
       * @param group the group, never null
       * @param tag if this change occured to a tag
       * @param clientId it may be null if this listener is returned when a user session is closed, etc.
       * @param operation the operation that happened.
       */
      public Event(LinkedVcGroup group, String tag, String clientId, GroupOp operation) {
         // Rejects a null group up front so that listeners can always rely on group being set.
         if (group == null) {
            throw new IllegalArgumentException("group");
         }
         this.group = group;
         this.tag = tag;
         this.clientId = clientId;
         this.operation = operation;
      }
   }

   /**
    * Notifies that an event has occurred.
    * Do not perform extensive or blocking operations in this method
    * Implementations are not allowed to modify the LinkedVcGroupRegistry in the event handler.
    * The order in the event notifications only corresponds to the chronological order that the notifications
    * were fired, but is not guaranteed to be accurate relative to registry modifications unless your listener was
    * added and removed within the event handler.
    * Should you fall behind and the vCenter disappear before you can handle the event
    * query the service for an updated VcService or LinkedVcGroup from the LinkedVcGroupRegistry, before attempting
    * to invoke an operation.
    *
    * @param event the event
    */
   public void onGroupEvent(Event event);
}

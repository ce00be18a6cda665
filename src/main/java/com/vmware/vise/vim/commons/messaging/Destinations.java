/*
 * Collects five topic destination strings as constants in a class that cannot be instantiated,
 * since its only constructor is private.
 */
package com.vmware.vise.vim.commons.messaging;

public final class Destinations {

   public static final String RECENT_TASKS     = "/topic/recent-tasks";
   public static final String ALARMS           = "/topic/alarms";
   public static final String NAV_TREE         = "/topic/navTree";
   public static final String OBJECT_DETAILS   = "/topic/object-details";
   public static final String DATA_NOTIFICATION = "/topic/data-notifications";

   private Destinations() {
      // no objects
   }
}

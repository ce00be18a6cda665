package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * A registry for LinkedVcGroups.
 * From your panel you may call VimSessionUtil.getLinkedVcGroupRegistry(). The lifetime of your panel is naturally only
 * as long as the user remains in your view so in order to be notified of
 * group changes you should implement the LinkedVcGroupRegistryListener interface.
 */
public interface LinkedVcGroupRegistry {

   /**
    * Gets all the LinkedVcGroup.
    * The order of the LinkedVcGroups in the array follows the rules documented in
    * VimSessionUtil.getService(String serviceGuid).
    * Local LinkedVcGroups are not excluded!
    * May return null or an empty array (when no LinkedVcGroups are available yet).
    *
    * @return the current groups or null.
    */
   public LinkedVcGroup[] getLinkedVcGroups();

   /**
    * Gets all the LinkedVcGroup associated with a tag.
    * The order of the LinkedVcGroups in the array follows the rules documented in
    * VimSessionUtil.getService(String serviceGuid).
    * Local LinkedVcGroups are not excluded!
    * May return null or an empty array (when no LinkedVcGroups are available with the tag).
    *
    * @param tag the tag
    * @return the current groups associated with a tag or null.
    */
   public LinkedVcGroup[] getLinkedVcGroupsByTag(String tag);

   /**
    * Adds a LinkedVcGroup to the registry.
    * It is the responsibility of the caller to ensure that the the actual GUIDs of the services in the LinkedVcGroup
    * are provided. If there are other ways to identify the service but not to obtain the guid, please provide them
    * in tags.
    * In no event should the LinkedVcGroup be added without any methods to identify the service
    *
    * @param group the group to add
    * @return return true if the group was added, false if it was not because an equal instance was already added.
    * @throws DuplicateGuidException if a already added LinkedVcGroup defines a VcService with the same guid.
    */
   public boolean addLinkedVcGroup(LinkedVcGroup group);

   /**
    * @param group Add a tag to this group
    * @param tag the tag to add
    * @return true if the tag was successfully added.
    */
   public boolean addTag(LinkedVcGroup group, String tag);

   /**
    * @param group Remove a tag to this group
    * @param tag the tag to remove
    * @return true if the tag was successfully removed.
    */
   public boolean removeTag(LinkedVcGroup group, String tag);

   /**
    * Removes a LinkedVcGroup from the registry.
    *
    * @param group the group to remove
    * @return return true if the group was removed, false if it was not found
    */
   public boolean removeLinkedVcGroup(LinkedVcGroup group);

   /**
    * Attempts to get the LinkedVcGroup that corresponds to the service with the serviceUuid according to the rules
    * documented in the "Gets all the LinkedVcGroup." and VimSessionUtil.getService(String serviceGuid).
    * May return null if the serviceUuid has not been provided by any LinkedVcGroup in the registry if not a startup
    * group.
    *
    * @param serviceUuid the service uuid
    * @return the LinkedVcGroup or null if none is found.
    */
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid);

   /**
    * Be notified of registry changes.
    * @param listener the listener to add
    */
   public void addLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener);

   /**
    * Stop being notified of registry changes.
    * @param listener the listener to remove
    */
   public void removeLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener);

  /**
    * Returns utility methods for working with startup linked vc groups.
    * Should not be used by plugins
    * Useful for developers
    * @return the utility methods.
    */
   public StartupGroupUtils getUtils();

   /**
    * Utility methods for working with startup linked vc groups.
    * Should not be used by plugins
    * Useful for developers
    */
   public static interface StartupGroupUtils {

      /**
       * Adds a startup LinkedVcGroup to the registry.
       * It is the responsibility of the caller to ensure that the the actual GUIDs of the services in the
       * LinkedVcGroup are provided. If there are other ways to identify the service but not to obtain the guid,
       * please add them.
       * In no event should the LinkedVcGroup be added without any methods to identify the service
       *
       * @param group the group add as a startup group.
       * @return return true if the group was added, false if it was not because an equal instance was already added.
       * @throws DuplicateGuidException if a already added LinkedVcGroup defines a VcService with the same guid.
       */
      public boolean addStartupLinkedVcGroup(LinkedVcGroup group);

      /**
       * Removes a startup LinkedVcGroup from the registry.
       *
       * @param group the group to remove, cannot be null
       * @return return true if the group was removed, false if it was not found
       */
      public boolean removeStartupLinkedVcGroup(LinkedVcGroup group);

      /**
       * Gets all the startup LinkedVcGroups in the registry.
       * Startup LinkedVcGroups are the groups that are used at startup.
       * Useful for developers
       *
       * @return all the startup LinkedVcGroups in the registry
       */
      public LinkedVcGroup[] getStartupLinkedVcGroups();
   }
}

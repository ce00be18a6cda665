package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Fixed references that a standalone host uses in place of vCenter-assigned ids, used when objects
 * have no real parent.
 */
public class HostClientManagedObjectUtil {
   /** value for the Root vm folder */
   public static final String ROOT_VM_FOLDER_VALUE = "ha-folder-vm";
   /** value for the default root pool */
   public static final String ROOT_POOL_VALUE = "ha-root-pool";
   /** value for the default network folder */
   public static final String ROOT_NETWORK_FOLDER_VALUE = "ha-folder-network";
   /**default datacenter*/
   public static final String DATACENTER_VALUE = "ha-datacenter";

   /**default ManagedObjectReference returned to the client when there are orphan vms and folder*/
   public static final ManagedObjectReference ROOT_VM_FOLDER =
                  new ManagedObjectReference(Folder.class.getSimpleName(), ROOT_VM_FOLDER_VALUE);

   /**default ManagedObjectReference returned to the client when there is no resource pool for orphan vms*/
   public static final ManagedObjectReference ROOT_POOL =
                  new ManagedObjectReference(ResourcePool.class.getSimpleName(), ROOT_POOL_VALUE);

   /**default ManagedObjectReference returned to the client when there are orphan networks*/
   public static final ManagedObjectReference ROOT_NETWORK_FOLDER =
                  new ManagedObjectReference(Folder.class.getSimpleName(), ROOT_NETWORK_FOLDER_VALUE);

   /**
    * Default datacenter reference paired with the fixed datacenter value above.
    */
   public static final ManagedObjectReference DATACENTER =
                  new ManagedObjectReference(Datacenter.class.getSimpleName(), DATACENTER_VALUE);

}

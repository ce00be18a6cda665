/*
 * Holds three public string constants and no methods or state.
 */
package com.vmware.vise.vim.commons.vcservice;

public final class VcServiceDirectoryUtil {

   public static final String VC_TYPE_SUFFIX = "VIMAPI";

   public static final String INVENTORY_SERVICE_NAME_PREFIX = "VSPHERE-INVENTORY-SERVICE";

   public static final String INVENTORY_SERVICE_TYPE_SUFFIX = "VIMWEBSVC";

}

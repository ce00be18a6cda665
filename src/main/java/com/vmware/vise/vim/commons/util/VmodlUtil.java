package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * VMODL helpers.
 */
public final class VmodlUtil {

   private VmodlUtil() {
   }

   /**
    * @return "urn:vmomi:Type:value:serverGuid"; a null value or server GUID leaves its part empty
    */
   public static String morefToString(String type, String value, String serverGuid) {
      // e.g. type "VirtualMachine", value "vm-1" and no GUID give
      // "urn:vmomi:VirtualMachine:vm-1:".
      return "urn:vmomi:" + type + ":" + (value != null ? value : "") + ":"
            + (serverGuid != null ? serverGuid : "");
   }

   public static Class<?> getType(ManagedObjectReference moRef) {
      // Throws NullPointerException for a null reference.
      return getType(moRef.getType());
   }

   /**
    * @return the Java type of the managed-object type name; null when the binding has none
    */
   public static Class<?> getType(String typeName) {
      // Unknown type names, and names the loaded bindings lack, give null.
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(typeName);
      return type != null ? type.getTypeClass() : null;
   }
}

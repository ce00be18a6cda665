// Stand-in for the VMODL binding (outside code): the public API versions, newest first.
package com.vmware.vim.binding.vim.version;

import java.util.List;

public final class versions {

   public static final List<Class<?>> VIM_VERSIONS_LIST =
         List.of(version12.class, version11.class, version10.class, version9.class);

   private versions() {
   }
}

// Stand-in for the VMODL binding (outside code): the internal API versions, newest first, in
// step with the public list.
package com.vmware.vim.binding.vim.version.internal;

import java.util.List;

public final class versions {

   public static final List<Class<?>> VIM_VERSIONS_LIST = List.of(version12.class,
         version11.class, version10.class, version9.class, version8.class, version7.class);

   public static final Class<?> VIM_VERSION_LTS = version12.class;

   public static final Class<?> VIM_VERSION_NEWEST = version12.class;

   private versions() {
   }
}

// Stand-in for the VMODL binding (outside code): the internal vcint API versions, in step with
// the internal VIM list (only its newest release has one).
package com.vmware.vim.binding.vcint.version.internal;

import java.util.List;

public final class versions {

   public static final List<Class<?>> VCINT_VERSIONS_LIST = List.of(version1.class);

   private versions() {
   }
}

// Stand-in for the VMODL binding (outside code): the id of a VMODL version class.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface versionId {
   String value();
}

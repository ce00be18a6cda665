// Stand-in for the VMODL binding (outside code): the WSDL name of a type, or the WSDL namespace
// of a version class.
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface wsdlName {
   String value();
}

// Stand-in for the VMOMI client library (outside code): the values sent along with a call.
package com.vmware.vim.vmomi.core;

public interface RequestContext {

   Object get(String key);
}

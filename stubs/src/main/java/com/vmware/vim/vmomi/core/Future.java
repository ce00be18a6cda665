// Stand-in for the VMOMI client library (outside code): the result of an asynchronous call, set by
// the library.
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {

   void set(T result);

   void set();

   void setException(Exception e);
}

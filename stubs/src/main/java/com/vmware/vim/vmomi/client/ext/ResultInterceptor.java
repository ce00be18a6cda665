// Stand-in for the VMOMI client library (outside code): sees, and may replace, each call's
// result, server fault or client-side failure.
package com.vmware.vim.vmomi.client.ext;

public interface ResultInterceptor {

   Object handleReturnVal(Object returnVal, InvocationContext context);

   Exception handleSoapFault(Exception fault, InvocationContext context);

   Exception handleException(Exception clientEx, InvocationContext context);
}

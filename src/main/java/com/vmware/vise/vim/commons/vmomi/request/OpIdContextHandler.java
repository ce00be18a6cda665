package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.util.OpIdUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The OpIdContextHandler groups together all vmomi invocations
 * that originate from a specific operation. It passes on the
 * opId prefix from the current request and attaches a newly
 * generated opId to each invocation.
 */
public class OpIdContextHandler implements ManagedObjectContextHandler {

   public final static String FLEX_CONTEXT_OP_ID = "flexContextOpId";

   @Override
   public void handle(RequestContextImpl requestContext, InvocationContext invocationContext) {

      // Retrieves any opId prefix that may be there from the current request
      String flexOpId = OpIdUtil.getOpIdPrefixFromRequest();
      // The prefix is passed on only when present; a null or empty prefix leaves the invocation
      // context untouched.
      if(StringUtils.isNotEmpty(flexOpId)){
         invocationContext.putInvocationContextObject(FLEX_CONTEXT_OP_ID, flexOpId);
      }

      // An opId generated locally to be attached to all vmomi calls
      // generated on behalf of the specific operation
      String opId = OpIdUtil.generateOpId();

      // The same opId goes into the request context sent with the call and into the invocation
      // context, where ResultInterceptorImpl reads it back for logging.
      requestContext.put("operationID", opId);
      invocationContext.putInvocationContextObject("operationID", opId);
   }

}

// Stand-in for the VMOMI client library (outside code): the values, and the signing data, sent
// along with a call.
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestContextImpl implements RequestContext {

   private final Map<String, Object> _values = new ConcurrentHashMap<>();
   private volatile SignInfoImpl _signInfo;

   @Override
   public Object get(String key) {
      return _values.get(key);
   }

   public void put(String key, Object value) {
      _values.put(key, value);
   }

   public SignInfoImpl getSignInfo() {
      return _signInfo;
   }

   public void setSignInfo(SignInfoImpl signInfo) {
      _signInfo = signInfo;
   }
}

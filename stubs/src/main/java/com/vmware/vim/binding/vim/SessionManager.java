// Stand-in for the VMODL binding (outside code): a server's sessions, logins and tickets.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

@wsdlName("SessionManager")
public interface SessionManager extends ManagedObject {

   public static class HttpServiceRequestSpec {
      public String url;
   }

   public static class GenericServiceTicket {
      public String id;
   }

   UserSession login(String userName, String password, String locale);

   UserSession loginByToken(String locale);

   UserSession loginBySSPI(String base64Token, String locale);

   UserSession loginBySessionTicket(String ticket);

   UserSession cloneSession(String cloneTicket);

   String acquireCloneTicket();

   String acquireSessionTicket(String serviceKey);

   GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec);

   void logout();

   String[] getMessageLocaleList();
}

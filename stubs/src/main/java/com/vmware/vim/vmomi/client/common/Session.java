// Stand-in for the VMOMI client library (outside code): a server session, known by its cookie.
package com.vmware.vim.vmomi.client.common;

public final class Session {

   private final String _id;

   public Session(String id) {
      _id = id;
   }

   public String getId() {
      return _id;
   }
}

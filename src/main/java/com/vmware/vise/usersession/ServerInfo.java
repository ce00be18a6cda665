package com.vmware.vise.usersession;

/**
 * What the client is told of a server the user is connected to.
 */
public class ServerInfo implements Cloneable {

   /**
    * Each field is volatile, so a write on one thread is seen by readers on others.
    */
   public volatile String serviceGuid;

   public volatile String serviceUrl;

   public volatile String name;

   public volatile String version;

   public volatile String sessionKey;

   public volatile String sessionCookie;

   public volatile String thumbprint;
}

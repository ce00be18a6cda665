/*
 * Adds SSO domain, node id, service instance reference, content, peers, endpoints, error code and
 * trust settings to ServerInfo. Domain and node id are exposed through the SsoDomainHolder and
 * NodeIdHolder interfaces. clone copies through super.clone(), so the copy refers to the same
 * peers list, endpoints array and other objects as the original.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.sso.tokenmgmt.SsoDomainHolder;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.vim.commons.NodeIdHolder;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerInfoEx
      extends ServerInfo
      implements Cloneable, SsoDomainHolder, NodeIdHolder {

   private static final Log _logger = LogFactory.getLog(ServerInfoEx.class);

   public volatile SsoDomain ssoDomain;

   public volatile String nodeId;

   public transient Class<?> vmodlVersion = null;

   public volatile ManagedObjectReference serviceInstance;

   public volatile Object content;

   /**
    * Starts as an empty immutable list and an empty array, so readers need no null check until
    * code assigns other values.
    */
   public transient List<ServerInfoEx> peers = Collections.emptyList();

   public transient ServiceEndpointEx[] endpoints = new ServiceEndpointEx[0];

   /**
    * Holds "noError" until code sets another code.
    */
   public volatile String errorCode = "noError";

   public transient volatile String sslTrustAnchor;

   public transient volatile String thumbprintDigestAlgorithm;

   public volatile boolean isCloud;

   @Override
   public String getNodeId() {
      return nodeId;
   }

   @Override
   public SsoDomain getSsoDomain() {
      return ssoDomain;
   }

   @Override
   public ServerInfoEx clone() {
      // The class implements Cloneable, so this branch is not expected; it is logged and rethrown
      // unchecked.
      try {
         return (ServerInfoEx) super.clone();
      } catch (CloneNotSupportedException e) {
         _logger.error("ServerInfo clone failed ", e);
         throw new RuntimeException(e);
      }
   }
}

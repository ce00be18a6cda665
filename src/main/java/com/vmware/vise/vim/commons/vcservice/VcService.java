package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

import java.security.KeyStore;

/**
 * Encapsulates connection and lookup services to a VC server.
 * Supports lazy connect for some type of information.
 */
public interface VcService {

   /**
    * Setting key under which the VC instance name is stored.
    */
   public static final String VC_INSTANCE_NAME_KEY = "VirtualCenter.InstanceName";

   /**
    * Setting key for the data collection consent value returned by getConsentData().
    */
   public static final String COLLECTION_ENABLED_KEY = "VirtualCenter.DataCollector.ConsentData";


   /**
    * Returns whether this {@code VcService} instance was registered in a PSC site
    * other than the local PSC.
    *
    * @return {@code true} if the target VC, to which this {@code VcService}
    *    instance establishes a connection, was registered in a PSC site
    *    different from the local PSC. Otherwise, {@code false}
    */
   public boolean isAlienVc();

   /** May contact the server to get the service Instance.
    * Returns null in case of unexpected errors */
   public ServiceInstance getServiceInstance();

   /** May contact the server to get the service Instance Content.
    * Returns null in case of unexpected errors */
   public ServiceInstanceContent getServiceInstanceContent();

   /* Returns all services describing the endPoints of this VC.
    * The first endPoint will be the default one.
    */
   public ServiceEndpointEx[] getServiceEndPoints();

   /**
    * Deserializer for SOAP payloads exchanged with this VC.
    */
   public Unmarshaller getDeserializer();

   /**
    * @return - the url of the default service endPoint of this VC or null in case of unexpected error
    */
   public String getServiceUrl();

   /**
    * @return - the instanceUuid of the VC vim service or null in case of unexpected error
    */
   public String getServiceGuid();

   /**
    * @return - the version of the VC or null in case of unexpected error
    */
   public String getServiceVersion();

   /**
    * Returns the service name of this VC.
    *
    * @param refreshFromVc whether fresh data from VC should be retrieved
    *
    * @return the service name of this VC or {@code null} if an unexpected error
    * occurred
    */
   public String getServiceName(final boolean refreshFromVc);

   /**
    * Returns the thumbprint - SSL certificate digest of which algorithm is
    * returned by {@link #getThumbprintDigestAlgorithm()} - which should be used
    * when establishing an SSL connection to the VC server, to which this
    * {@code VcService} instance connects.
    *
    * @return the thumbprint - SSL certificate digest of which algorithm is
    * returned by {@link #getThumbprintDigestAlgorithm()} - which should be used
    * when establishing an SSL connection to the VC server, to which this
    * {@code VcService} instance connects. Note that this method may return
    * {@code null}.
    */
   public String getThumbprint();

   /**
    * Returns the algorithm of the thumbprint - SSL certificate digest of which
    * is returned by {@link #getThumbprint()} - which should be used
    * when establishing an SSL connection to the VC server, to which this
    * {@code VcService} instance connects.
    *
    * @return the algorithm of the thumbprint - SSL certificate digest of which
    * is returned by {@link #getThumbprint()} - which should be used
    * when establishing an SSL connection to the VC server, to which this
    * {@code VcService} instance connects. Note that this method may return
    * {@code null}.
    */
   public String getThumbprintDigestAlgorithm();

   /**
    * @return the trust store used to establish SSL connection to SSO services
    */
   public KeyStore getTrustStore();

   /**
    * @return - whether this VC supports authenticating based on a SAML token
    */
   public boolean supportsLoginByToken();

   /** May perform remote operations to resolve the versions */
   public Class<?> getVmodlVersion();

   /** Returns the version of VC in the VMODL version string ie
    * "vim.version.version9"
    */
   public String getVmodlVersionStringValue();

   /**
    * Returns the connection info of this vC.
    */
   public VcServiceConnectionInfo getConnectionInfo();

   /**
    * Fetches the endpoints of this VC from its
    * {@link com.vmware.vim.binding.vim.ServiceDirectory}.
    */
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints();

   /**
    * Returns the managed object for the given reference, typed by the caller; a wrong expected
    * type fails with a cast error at the call site.
    */
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference mor);

   /**
    * SSO domain this VC is registered in.
    */
   public SsoDomain getSsoDomain();

   /**
    * @return The node id of this VC.
    */
   public String getNodeId();

   /**
    * Returns a session clone ticket that can be used for interacting
    * with this vC.
    */
   public String acquireSessionCloneTicket();

   /**
    * Returns the consent data of this VC, as read under COLLECTION_ENABLED_KEY.
    */
   public String getConsentData();

}

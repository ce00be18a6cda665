package com.vmware.vise.vim.commons;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.HttpHostConnectException;

/**
 * General-purpose utility methods.
 */
public class MixedUtil {

   /**
    * @return the name of the client product
    */
   public static String clientProductName() {
      return I18nUtil.getLocalizedString("client.productName");
   }

   public static String IPV6_SCOPE_ID_SEPARATOR = "%";

   /**
    * The name of the invocation start time attribute.
    */
   public static final String ATTR_NAME_INVOCATION_START = "#invocation.start#";

   /**
    * The name of the invocation end time attribute.
    */
   public static final String ATTR_NAME_INVOCATION_END = "#invocation.end#";

   private static Log _logger = LogFactory.getLog(MixedUtil.class);

   @VisibleForTesting
   static VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

   /**
    * Create MethodFault based on input exception.
    */
   public static MethodFault getMethodFault(Throwable e) {
      // A null input yields null rather than an empty fault, so callers must null-check the
      // result.
      if (e == null) {
         return null;
      }
      // An existing MethodFault is passed through unchanged, so its message and cause are kept as
      // thrown.
      if (e instanceof MethodFault) {
         return (MethodFault) e;
      }

      e = getVimException(e);
      if (e == null) {
         return null;
      }
      MethodFault methodFault = new MethodFault();
      methodFault.setMessage(e.getMessage());
      methodFault.initCause(e);
      // Only a RuntimeFault is recorded as the fault cause; other exceptions are reachable only
      // through the Java cause chain.
      if (e instanceof RuntimeFault) {
         methodFault.setFaultCause((RuntimeFault) e);
      }
      return methodFault;
   }

   /**
    * Extracts an exception that can be converted to MethodFault.
    * Unwraps InvocationTargetException, maps VC connection errors, prefers a
    * NotAuthenticatedError cause and wraps any non-Exception throwable in an
    * Exception.
    *
    * @return the extracted exception
    */
   public static Exception getVimException(Throwable e) {
      if (e == null) {
         return null;
      }

      /**
       * If there was any problem invoking a target method of a java proxy,
       * then an InvocationTargetException wraps the exception thrown. If
       * this exception is an instance of a MethodFault, then this fault
       * should be returned. Otherwise, continue with the actual exception.
       */
      if (e instanceof InvocationTargetException) {
         // A missing cause gives null.
         e = e.getCause();
         if (e == null) {
            return null;
         }
         if (e instanceof MethodFault) {
            return (MethodFault) e;
         }
      }

      // This step runs before the NotAuthenticatedError check, so a socket failure with a registry
      // missing is turned into NotAuthenticatedError first.
      Exception vcConnectionError = newVcConnectionError(e);
      if (vcConnectionError != null) {
         e = vcConnectionError;
      }

      // Only the direct cause is checked; a NotAuthenticatedError nested deeper is not promoted.
      if (e.getCause() instanceof NotAuthenticatedError) {
         e = e.getCause();
      }

      if (e == null || e instanceof Exception) {
         return (Exception) e;
      }

      // Errors and other non-Exception throwables are wrapped so callers always receive an
      // Exception.
      _logger.warn("Not an instance of Exception. Will wrap in Exception.", e);
      return new Exception(e.getMessage(), e);

   }

   public static MethodFault getInvalidEntityFault() {
      String errorMsg = I18nUtil.getLocalizedString("error.invalidEntityArgument");
      Exception ex = new IllegalArgumentException(errorMsg);
      // The IllegalArgumentException is not a MethodFault, so this always builds a new MethodFault
      // around it.
      MethodFault fault = getMethodFault(ex);
      return fault;
   }
   public static RuntimeFault getRuntimeFault(Exception e) {
      RuntimeFault rf = new RuntimeFault();
      rf.setMessage(e.getMessage());
      rf.initCause(e);
      // Unlike the message-only overload, this one keeps the original exception as both cause and
      // fault cause.
      rf.setFaultCause(e);
      return rf;
   }

   public static RuntimeFault getRuntimeFault(String errorMessage) {
      RuntimeFault rf = new RuntimeFault();
      rf.setMessage(errorMessage);
      return rf;
   }

   public static CompositeException constructCompositeException(
         List<Exception> exceptions) {
      // Null or empty input gives null, not an empty CompositeException.
      if (exceptions == null || exceptions.size() == 0) {
         return null;
      }
      List<Exception> faults = new ArrayList<>();
      for (Exception e : exceptions) {
         faults.add(getMethodFault(e));
      }
      return new CompositeException(faults);
   }

   public static CompositeException addToCompositeException(
         Exception fault, List<Exception> exceptions) {
      List<Exception> faults = new ArrayList<Exception>();

      // Faults already inside a CompositeException are flattened into the new list instead of
      // nested; they are kept as they are, not converted.
      if (fault instanceof CompositeException) {
         for (Exception innerFault : ((CompositeException) fault).getExceptions()) {
            faults.add(innerFault);
         }
      } else if (fault != null) {
         faults.add(fault);
      }

      // The exceptions list must not be null; each entry is converted to a MethodFault and
      // appended after the existing faults.
      for (Exception e : exceptions) {
         faults.add(getMethodFault(e));
      }
      return new CompositeException(faults);
   }

   /**
    * Check if current session is authenticated by checking if sso token is null
    * and, failing that, whether startup linked VC groups exist
    *
    * @throws NotAuthenticatedError
    *           if ssoToken is null and there are no startup linked VC groups
    */
   public static void throwIfSessionNotAuthenticated() {

      // A session with a local SSO token counts as authenticated at once, without looking at the
      // registry.
      SamlTokenEx token = AuthSessionUtil.getSsoTokenEx(SsoDomainHelper.getLocal());
      if (token != null) {
         return;
      }

      LinkedVcGroupRegistry registry = vimSessionHelper.getLinkedVcGroupRegistry();

      LinkedVcGroup[] groups = null;
      if (registry != null) {
         groups = registry.getUtils().getStartupLinkedVcGroups();
      }

      // With no token, any non-empty set of startup linked VC groups is also accepted as
      // authenticated.
      if (groups != null && groups.length != 0) {
         return;
      }

      _logger.warn("Session not authenticated: " + SessionUtil.getHashedSessionId());
      throw new NotAuthenticatedError();
   }

   /**
    * Creates the error, logs the string trace of the error and throws it.
    */
   public static void throwNotAuthenticatedError(Throwable e) {
      NotAuthenticatedError notAuthenticatedError = newNotAuthenticatedError(e);
      throw notAuthenticatedError;
   }

   /**
    * Log and create a NotAuthenticatedError
    */
   public static NotAuthenticatedError newNotAuthenticatedError(Throwable e) {
      NotAuthenticatedError notAuthenticatedError = (e != null) ?
            new NotAuthenticatedError(e)
            :
            new NotAuthenticatedError();
      // The trace is logged every time the error is created, even if the caller never throws it.
      _logger.error(MixedUtil.getStackTrace(notAuthenticatedError));

      return notAuthenticatedError;
   }

   /**
    * Get stack trace of an exception as a string
    *
    * @param e
    *           exception to get the trace for
    * @return the string stack trace of the exception
    */
   public static String getStackTrace(Throwable e) {
      ByteArrayOutputStream byteArrayOutputStream = null;
      PrintStream printStream = null;

      try {
         byteArrayOutputStream = new ByteArrayOutputStream();
         printStream = new PrintStream(byteArrayOutputStream);
         // Writing to an in-memory stream; the close calls below are no-ops for the buffer and
         // cannot lose the text already returned.
         e.printStackTrace(printStream);
         printStream.flush();
         return byteArrayOutputStream.toString();
      } finally {
         try {
            if (byteArrayOutputStream != null) {
               byteArrayOutputStream.close();
            }
            if (printStream != null) {
               printStream.close();
            }
         } catch (Exception e1) {
            // nop
         }
      }
   }

   /**
    * retrieve custom fields manager for given service
    * @param moRef MoRef of an object enclosing the service
    * @return CustomFieldsManager instance object
    */
   public static CustomFieldsManager getCustomFieldManager(ManagedObjectReference moRef) {
      CustomFieldsManager fieldManager = null;
      // A null moRef passes a null server GUID on to the service lookup.
      final String serverGuid = (moRef == null ? null : moRef.getServerGuid());
      final VcService vcService = vimSessionHelper.getService(serverGuid);
      if (vcService == null) {
         return null;
      }

      try {
         ServiceInstanceContent content = vcService.getServiceInstanceContent();
         if (content != null && content.customFieldsManager != null) {
            fieldManager = ManagedObjectUtil
                  .getManagedObject(content.customFieldsManager);
         }

      } catch (Exception ex) {
         _logger.error("Error when try to get the custom fields manager object", ex);
      }
      return fieldManager;
   }

   /**
    * Escapes any characters that have special meaning in VC:
    * '%', '/' and '\\'.
    */
   public static String escapeVimEntityNameSpecialChars(String text) {
      if (text == null) {
         return text;
      }

      // The percent sign must be escaped first; otherwise the '%' inside "%2f" and "%5c" would be
      // escaped again, e.g. "a/b" would become "a%252fb".
      text = text.replaceAll("%", "%25"); //$NON-NLS-1$  //$NON-NLS-2$
      text = text.replaceAll("/", "%2f"); //$NON-NLS-1$  //$NON-NLS-2$
      text = text.replaceAll("\\\\", "%5c"); //$NON-NLS-1$  //$NON-NLS-2$
      return text;
   }

   /**
    * Replaces escaped VC-specific characters with their original name.
    *
    * @see #escapeVimEntityNameSpecialChars(String)
    */
   public static String unescapeVimEntityNameSpecialChars(String text) {
      if (text == null) {
         return text;
      }

      // accept both lowercase and uppercase escape sequences
      text = text.replaceAll("%2f", "/"); //$NON-NLS-1$  //$NON-NLS-2$
      text = text.replaceAll("%2F", "/"); //$NON-NLS-1$  //$NON-NLS-2$
      text = text.replaceAll("%5c", "\\\\"); //$NON-NLS-1$  //$NON-NLS-2$
      text = text.replaceAll("%5C", "\\\\"); //$NON-NLS-1$  //$NON-NLS-2$
      // The escaped percent sign is decoded last so that an input like "%252f" becomes "%2f" and
      // not "/".
      text = text.replaceAll("%25", "%"); //$NON-NLS-1$  //$NON-NLS-2$
      return text;
   }

   /**
    * Returns True if ipOrUrl is a local address. Checks for IPv4 & IPv6 addresses and the "localhost" in the URL
    */
   public static boolean isLocalhost(String ipOrUrl) {
      return
         ipOrUrl.equals("127.0.0.1") || //$NON-NLS-1$
         ipOrUrl.equals("0:0:0:0:0:0:0:1") || //$NON-NLS-1$
         ipOrUrl.equals("::1") || //$NON-NLS-1$
         ipOrUrl.equals("localhost"); //$NON-NLS-1$
   }

   public static String resolveIpForHost(String hostname) {
      String hostIP = "";
      try {
         InetAddress inetAddress = InetAddress.getByName(hostname);
         hostIP = inetAddress.getHostAddress();
      } catch (Exception e) {
         // If the name cannot be resolved, the local host address is used instead.
         _logger.info("Host IP not resolvable by name. " + e.getMessage());
         try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostIP = inetAddress.getHostAddress();
         } catch (Exception ex) {
            _logger.info("Localhost IP not resolvable. " + ex.getMessage());
            hostIP = "";
         }
      }

      // A loopback result is reported as an empty string, the same value as an unresolvable host.
      if (isLocalhost(hostIP)) {
         _logger.info("Loopback address detected for localhost");
         hostIP = "";
      }

      return hostIP;
   }

   public static List<String> getAllLocalIPAddresses() throws SocketException {
      return getAllLocalIPAddresses(false);
   }

   public static List<String> getAllLocalIPAddresses(boolean parseScopeId) throws SocketException {
      List<String> ipAddresses = new ArrayList<>();
      // getNetworkInterfaces may return null when no interfaces exist, which would throw here.
      for(Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
              NetworkInterface ni = networkInterfaces.nextElement();
              for(Enumeration<InetAddress> inetAddresses = ni.getInetAddresses(); inetAddresses.hasMoreElements();) {
                      InetAddress inetAddress = inetAddresses.nextElement();
                      String ip = inetAddress.getHostAddress();
                      // The full address, with any scope ID, is always added, so parsing only adds
                      // entries and the list may then hold both forms.
                      ipAddresses.add(ip);
                      if (parseScopeId && inetAddress instanceof Inet6Address) {
                         int index = ip.indexOf(IPV6_SCOPE_ID_SEPARATOR);
                         // If contains a % sign, strip scope ID
                         if (index != -1) {
                            // For example "fe80::1%eth0" also adds "fe80::1".
                            String newIp = ip.substring(0, index);
                            ipAddresses.add(newIp);
                         }
                      }
              }
      }
      return ipAddresses;
   }

   static Exception newVcConnectionError(Throwable e) {
      // Only socket and HTTP connect failures, either thrown directly or as the direct cause, are
      // considered connection errors.
      if (!(e instanceof SocketException) && !(e instanceof HttpHostConnectException) &&
            (e.getCause() == null || (!(e.getCause() instanceof SocketException) &&
                  !(e.getCause() instanceof HttpHostConnectException)))) {
         return null;
      }

      // Go further with the PeerVcConnectionError creation logic only if within HTTP request
      HttpSession session = SessionUtil.getHttpSession();
      if (session == null) {
         _logger.debug("No session; cannot determine if this is a VC connection error", e);
         return null;
      }

      String errorMessage = e.getMessage();
      if (StringUtils.isBlank(errorMessage)) {
         _logger.warn("The exception contains no error message, therefore we can't extract the service URL", e);
         return null;
      }

      LinkedVcGroupRegistry registry = vimSessionHelper.getLinkedVcGroupRegistry();
      if (registry == null) {
         // A connection failure with no linked VC group registry is reported as an authentication
         // failure.
         return new NotAuthenticatedError(e);
      }

      LinkedVcGroup[] linkedGroups = registry.getLinkedVcGroups();
      if (linkedGroups == null || linkedGroups.length == 0) {
         return null;
      }

      // Construct service url and find it in the error message
      for (LinkedVcGroup group: linkedGroups) {
         Collection<VcService> vcServices = group.getVcServices();
         for (VcService service : vcServices) {
            String peerVcUrl = VcServiceUtil.getServiceUrl(service);
            // A plain substring match: the first service whose URL appears in the message wins, in
            // group and service iteration order.
            if (errorMessage.contains(peerVcUrl)) {
               return new PeerVcConnectionError(peerVcUrl, e);
            }
         }
      }

      return null;
   }
}

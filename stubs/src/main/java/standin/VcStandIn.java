// Stand-in for vCenter Server, which commands other machines and is not rebuilt: a plain server
// in memory. It answers, from the state it is given, the calls the library makes on its managed
// objects (the service instance, session manager, option manager and service directory), through
// the client library's in-process transport under 127.0.0.1 and its port, and serves
// /sdk/vimServiceVersions.xml over HTTP on that port. Calls that need a session refuse without a
// logged-in one (NotAuthenticated); a wrong password gives InvalidLogin, a user without
// permission NoPermission; a ticket is good for one login, on any stand-in of this JVM.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.InProcessServers;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers calls only on the four objects the constructor puts in _objects. A call on any other
 * reference, such as the custom-fields manager that retrieveContent names, fails with
 * ManagedObjectNotFound, whereas vCenter serves that object and many more.
 */
public class VcStandIn implements InProcessServers.Server, AutoCloseable {

   private static final String HOST = "127.0.0.1";
   private static final String[] MESSAGE_LOCALES = { "en", "de", "fr", "ja" };

   /** Clone and session tickets of all stand-ins: ticket to user name. */
   private static final Map<String, String> TICKETS = new ConcurrentHashMap<>();

   /** Ports of all stand-ins so far: the library caches a VC's version by its URL. */
   private static final Set<Integer> PORTS_TAKEN = ConcurrentHashMap.newKeySet();

   /** The call being answered on this thread. */
   private static final ThreadLocal<Call> CURRENT = new ThreadLocal<>();

   private final String _instanceUuid;
   private final String _version;
   private final Map<String, String> _passwords = new ConcurrentHashMap<>();
   private final Set<String> _usersWithoutPermission = ConcurrentHashMap.newKeySet();
   private final Map<String, Object> _options = new ConcurrentHashMap<>();
   private final List<ServiceDirectory.ServiceEndpoint> _endpoints = new CopyOnWriteArrayList<>();
   private final List<String> _versionIds = new CopyOnWriteArrayList<>();
   private volatile boolean _tokenLoginSupported = true;

   /** Sessions by cookie; a session without a user is not logged in. */
   private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
   private final Map<String, ManagedObject> _objects = new ConcurrentHashMap<>();
   private HttpServer _httpServer;

   /**
    * @param version the server's version, e.g. "8.0.2"
    * @param instanceName the value of its "VirtualCenter.InstanceName" option; null for none
    */
   public VcStandIn(String instanceUuid, String version, String instanceName) {
      _instanceUuid = instanceUuid;
      _version = version;
      if (instanceName != null) {
         _options.put("VirtualCenter.InstanceName", instanceName);
      }
      _objects.put("ServiceInstance", new ServiceInstanceImpl());
      _objects.put("SessionManager", new SessionManagerImpl());
      _objects.put("VpxSettings", new OptionManagerImpl());
      _objects.put("ServiceDirectory", new ServiceDirectoryImpl());
   }

   public VcStandIn user(String userName, String password) {
      _passwords.put(userName, password);
      return this;
   }

   /** A user whose password is right but who may not log in. */
   public VcStandIn userWithoutPermission(String userName, String password) {
      _usersWithoutPermission.add(userName);
      return user(userName, password);
   }

   public VcStandIn option(String key, Object value) {
      _options.put(key, value);
      return this;
   }

   public VcStandIn endpoint(ServiceDirectory.ServiceEndpoint endpoint) {
      _endpoints.add(endpoint);
      return this;
   }

   /** The API version ids of vimServiceVersions.xml: the current one, then the prior ones. */
   public VcStandIn versionIds(String... versionIds) {
      _versionIds.addAll(List.of(versionIds));
      return this;
   }

   public VcStandIn tokenLoginSupported(boolean supported) {
      _tokenLoginSupported = supported;
      return this;
   }

   /**
    * Listens on 127.0.0.1 at a port that no stand-in of this JVM had before, and registers with
    * the client library's transport.
    */
   public VcStandIn start() throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
      while (!PORTS_TAKEN.add(server.getAddress().getPort())) {
         HttpServer next = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
         server.stop(0);
         server = next;
      }
      _httpServer = server;
      _httpServer.createContext("/sdk/vimServiceVersions.xml", exchange -> {
         byte[] body = versionsXml().getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/xml");
         exchange.sendResponseHeaders(_versionIds.isEmpty() ? 404 : 200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      _httpServer.start();
      InProcessServers.register(HOST, getPort(), this);
      return this;
   }

   public int getPort() {
      return _httpServer.getAddress().getPort();
   }

   public String getUrl() {
      return "http://" + HOST + ":" + getPort() + "/sdk";
   }

   public String getInstanceUuid() {
      return _instanceUuid;
   }

   /** Ends every session, as a server restart would. */
   public void endAllSessions() {
      _sessions.clear();
   }

   @Override
   public void close() {
      InProcessServers.unregister(HOST, getPort());
      _httpServer.stop(0);
   }

   @Override
   public Object invoke(ManagedObjectReference moRef, Method method, Object[] args,
         RequestContext requestContext, AtomicReference<String> sessionCookie) throws Exception {
      ManagedObject target = _objects.get(moRef.getValue());
      if (target == null || !method.getDeclaringClass().isInstance(target)) {
         throw new ManagedObjectNotFound(moRef);
      }
      String cookie = sessionCookie.get();
      Session session = cookie != null ? _sessions.get(cookie) : null;
      if (session == null) {
         cookie = UUID.randomUUID().toString();
         session = new Session();
         _sessions.put(cookie, session);
         sessionCookie.set(cookie);
      }
      CURRENT.set(new Call(cookie, session, requestContext));
      try {
         return method.invoke(target, args);
      } catch (InvocationTargetException e) {
         throw (Exception) e.getCause();
      } finally {
         CURRENT.remove();
      }
   }

   private String versionsXml() {
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<namespaces version=\"1.0\">\n <namespace>\n  <name>urn:vim25</name>\n");
      for (int i = 0; i < _versionIds.size(); i++) {
         xml.append(i == 0 ? "  <version>" : (i == 1 ? "  <priorVersions>\n" : "")
               + "   <version>").append(_versionIds.get(i)).append("</version>\n");
      }
      if (_versionIds.size() > 0) {
         xml.append(_versionIds.size() > 1 ? "  </priorVersions>\n" : "  <priorVersions/>\n");
      }
      return xml.append(" </namespace>\n</namespaces>\n").toString();
   }

   private ManagedObjectReference ref(String type, String value) {
      return new ManagedObjectReference(type, value, _instanceUuid);
   }

   private static UserSession requireSession() {
      UserSession userSession = current().session.userSession;
      if (userSession == null) {
         throw new NotAuthenticated();
      }
      return userSession;
   }

   private static Call current() {
      return CURRENT.get();
   }

   /** Accepts "user@domain" as "domain\\user" and back. */
   private String knownUserName(String userName) {
      if (userName == null || _passwords.containsKey(userName)) {
         return userName;
      }
      int slash = userName.indexOf('\\');
      if (slash >= 0) {
         return userName.substring(slash + 1) + "@" + userName.substring(0, slash);
      }
      return userName;
   }

   /** Logs the current session in as the user. */
   private UserSession logIn(String userName, String loginName, String locale) {
      if (_usersWithoutPermission.contains(userName)) {
         throw new NoPermission();
      }
      // The session gets only a key, user name and locale, unlike vCenter, which also records
      // fields such as the login time, the user's full name and the client's address.
      UserSession userSession = new UserSession();
      userSession.key = UUID.randomUUID().toString();
      userSession.userName = loginName;
      userSession.locale = locale;
      Call call = current();
      call.session.userSession = userSession;
      call.session.userName = userName;
      return userSession;
   }

   private static String newTicket(String userName) {
      String ticket = UUID.randomUUID().toString();
      TICKETS.put(ticket, userName);
      return ticket;
   }

   private UserSession logInByTicket(String ticket) {
      String userName = ticket != null ? TICKETS.remove(ticket) : null;
      if (userName == null) {
         throw new InvalidLogin();
      }
      return logIn(userName, userName, null);
   }

   /**
    * A session here lasts until logout or endAllSessions; vCenter also ends a session that stays
    * idle past its configured timeout.
    */
   private static final class Session {
      volatile String userName;
      volatile UserSession userSession;
   }

   private static final class Call {
      final String cookie;
      final Session session;
      final RequestContext requestContext;

      Call(String cookie, Session session, RequestContext requestContext) {
         this.cookie = cookie;
         this.session = session;
         this.requestContext = requestContext;
      }
   }

   private final class ServiceInstanceImpl implements ServiceInstance {

      @Override
      public ManagedObjectReference _getRef() {
         return ref("ServiceInstance", "ServiceInstance");
      }

      @Override
      public ServiceInstanceContent retrieveContent() {
         // Only the version, instance UUID and product line are set here. vCenter also fills the
         // name, full name, build and API version, and the content's other references, such as the
         // root folder and property collector, which stay null here.
         AboutInfo about = new AboutInfo();
         about.version = _version;
         about.instanceUuid = _instanceUuid;
         about.productLineId = "vpx";
         ServiceInstanceContent content = new ServiceInstanceContent();
         content.about = about;
         content.sessionManager = ref("SessionManager", "SessionManager");
         content.setting = ref("OptionManager", "VpxSettings");
         content.customFieldsManager = ref("CustomFieldsManager", "CustomFieldsManager");
         return content;
      }

      @Override
      public InternalServiceInstanceContent retrieveInternalContent() {
         InternalServiceInstanceContent content = new InternalServiceInstanceContent();
         content.serviceDirectory = ref("ServiceDirectory", "ServiceDirectory");
         return content;
      }
   }

   private final class SessionManagerImpl implements SessionManager {

      @Override
      public ManagedObjectReference _getRef() {
         return ref("SessionManager", "SessionManager");
      }

      @Override
      public UserSession login(String userName, String password, String locale) {
         String known = knownUserName(userName);
         if (password == null || !password.equals(_passwords.get(known))) {
            throw new InvalidLogin();
         }
         return logIn(known, userName, locale);
      }

      @Override
      public UserSession loginByToken(String locale) {
         if (!_tokenLoginSupported) {
            throw new NotSupported();
         }
         RequestContext context = current().requestContext;
         SignInfoImpl signInfo = context instanceof RequestContextImpl
               ? ((RequestContextImpl) context).getSignInfo() : null;
         SamlToken token = signInfo != null ? signInfo.getToken() : null;
         // Only the token's expiry and subject are checked. vCenter also checks that the token was
         // signed by its sign-in service.
         if (token == null || (token.getExpirationTime() != null
               && token.getExpirationTime().before(new Date()))) {
            throw new InvalidLogin();
         }
         String known = knownUserName(token.getSubjectNameId());
         if (!_passwords.containsKey(known)) {
            throw new InvalidLogin();
         }
         return logIn(known, token.getSubjectNameId(), locale);
      }

      @Override
      public UserSession loginBySSPI(String base64Token, String locale) {
         throw new NotSupported();
      }

      @Override
      public UserSession loginBySessionTicket(String ticket) {
         return logInByTicket(ticket);
      }

      @Override
      public UserSession cloneSession(String cloneTicket) {
         return logInByTicket(cloneTicket);
      }

      @Override
      public String acquireCloneTicket() {
         requireSession();
         return newTicket(current().session.userName);
      }

      @Override
      public String acquireSessionTicket(String serviceKey) {
         requireSession();
         return newTicket(current().session.userName);
      }

      /**
       * The request spec is ignored, so the ticket is not tied to one URL and method, as vCenter's
       * generic service tickets are.
       */
      @Override
      public GenericServiceTicket acquireGenericServiceTicket(HttpServiceRequestSpec spec) {
         requireSession();
         GenericServiceTicket ticket = new GenericServiceTicket();
         ticket.id = newTicket(current().session.userName);
         return ticket;
      }

      @Override
      public void logout() {
         requireSession();
         _sessions.remove(current().cookie);
      }

      @Override
      public String[] getMessageLocaleList() {
         return MESSAGE_LOCALES.clone();
      }
   }

   private final class OptionManagerImpl implements OptionManager {

      @Override
      public ManagedObjectReference _getRef() {
         return ref("OptionManager", "VpxSettings");
      }

      /** The option of the name, or those under it when the name ends with a dot. */
      @Override
      public OptionValue[] queryView(String name) {
         requireSession();
         List<OptionValue> values = new ArrayList<>();
         for (Map.Entry<String, Object> option : _options.entrySet()) {
            if (option.getKey().equals(name) || (name.endsWith(".")
                  && option.getKey().startsWith(name))) {
               OptionValue value = new OptionValue();
               value.key = option.getKey();
               value.value = option.getValue();
               values.add(value);
            }
         }
         if (values.isEmpty()) {
            throw new InvalidName();
         }
         return values.toArray(new OptionValue[0]);
      }
   }

   private final class ServiceDirectoryImpl implements ServiceDirectory {

      @Override
      public ManagedObjectReference _getRef() {
         return ref("ServiceDirectory", "ServiceDirectory");
      }

      @Override
      public ServiceEndpoint[] queryServiceEndpointList() {
         return _endpoints.toArray(new ServiceEndpoint[0]);
      }
   }
}

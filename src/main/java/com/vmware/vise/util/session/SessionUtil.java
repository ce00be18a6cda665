package com.vmware.vise.util.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The HTTP session of the current request, the client id attached to a session, and the data kept
 * in it. Data of a session with a client id lives in that client's data container, which is also
 * found by the client id alone, from any thread, until the session ends.
 */
public final class SessionUtil {

   private static final Log _logger = LogFactory.getLog(SessionUtil.class);

   /** The session attribute holding the client id. */
   public static final String CLIENT_ID_ATTRIBUTE = "com.vmware.vise.clientId";

   /**
    * The client id is appended, so each client's container has its own attribute in the session.
    */
   private static final String CLIENT_DATA_ATTRIBUTE_PREFIX = "com.vmware.vise.clientData.";

   /**
    * Lets a client's container be found by id from threads with no current request. An entry is
    * removed when its container is unbound from the session.
    */
   private static final Map<String, HttpSession> SESSIONS_BY_CLIENT_ID = new ConcurrentHashMap<>();

   private SessionUtil() {
   }

   public static HttpSession getHttpSession() {
      return getHttpSession(false);
   }

   /**
    * @return the session of the request bound to this thread; null when there is none
    */
   public static HttpSession getHttpSession(boolean create) {
      RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
      // Outside a servlet request, e.g. on a worker thread, there is no request to ask for a
      // session.
      if (!(attributes instanceof ServletRequestAttributes)) {
         return null;
      }
      return ((ServletRequestAttributes) attributes).getRequest().getSession(create);
   }

   /**
    * Attaches a client id to the session and gives the client an empty data container. The host
    * does this when a client signs in.
    */
   public static void setClientId(HttpSession session, String clientId) {
      // Stored before the id, so whenever the id attribute is visible its container is too.
      // Setting the same id again replaces the container, and earlier data is dropped.
      session.setAttribute(CLIENT_DATA_ATTRIBUTE_PREFIX + clientId, new DataContainer(clientId));
      session.setAttribute(CLIENT_ID_ATTRIBUTE, clientId);
      // Put last: replacing an earlier container for the same id unbinds it, which removes this
      // entry. This put must come after that removal, or the client would have no entry.
      SESSIONS_BY_CLIENT_ID.put(clientId, session);
   }

   /**
    * @return the client id attached to the session; null when none or the session is null
    */
   public static String getClientId(HttpSession session) {
      return session == null ? null : (String) session.getAttribute(CLIENT_ID_ATTRIBUTE);
   }

   public static String getHashedSessionId() {
      return getHashedSessionId(getHttpSession());
   }

   /**
    * @return a short hash of the session id, fit for logs; null without a session
    */
   public static String getHashedSessionId(HttpSession session) {
      return session == null ? null : hash(session.getId());
   }

   /**
    * @return a short hash of the session's client id, fit for logs; null without one
    */
   public static String getHashedClientId(HttpSession session) {
      // A session without a client id hashes to null.
      return hash(getClientId(session));
   }

   public static Object getData(String name) {
      return getData(name, (HttpSession) null);
   }

   /**
    * @param session the session; null for the current one
    * @return the data; null when there is no session or no such data
    */
   public static Object getData(String name, HttpSession session) {
      session = session != null ? session : getHttpSession(false);
      if (session == null) {
         return null;
      }
      Map<String, Object> container = getContainer(session);
      // A session without a client id keeps data as plain session attributes.
      return container != null ? container.get(name) : session.getAttribute(name);
   }

   /**
    * @param clientId the client id; null for the current session
    * @throws SessionDataContainerMissingException when the client has no data container
    * @throws SessionInvalidatedException when the client's session was invalidated
    */
   public static Object getData(String name, String clientId) {
      if (clientId == null) {
         return getData(name, (HttpSession) null);
      }
      // Found through the client's registered session, so this works without a current request.
      return getContainer(clientId).get(name);
   }

   public static void setData(String name, Object data) {
      setData(name, data, false);
   }

   /**
    * @param exceptionOnFailure whether to throw SessionInvalidatedException when the current
    *           session is invalidated while the data is stored
    */
   public static void setData(String name, Object data, boolean exceptionOnFailure) {
      setData(name, data, (HttpSession) null, exceptionOnFailure);
   }

   /**
    * @param session the session; null for the current one
    */
   public static void setData(String name, Object data, HttpSession session) {
      setData(name, data, session, false);
   }

   /**
    * @param session the session; null for the current one
    * @param exceptionOnFailure whether to throw SessionInvalidatedException when the session is
    *           invalidated while the data is stored
    */
   public static void setData(String name, Object data, HttpSession session,
         boolean exceptionOnFailure) {
      store(name, data, session != null ? session : getHttpSession(false), exceptionOnFailure);
   }

   /**
    * @param clientId the client id; null for the current session
    */
   public static void setData(String name, Object data, String clientId) {
      setData(name, data, clientId, false);
   }

   /**
    * @param clientId the client id; null for the current session
    * @param exceptionOnFailure whether to throw SessionInvalidatedException or
    *           SessionDataContainerMissingException when the client's session is invalidated
    *           while the data is stored; otherwise a warning is logged
    */
   public static void setData(String name, Object data, String clientId,
         boolean exceptionOnFailure) {
      if (clientId == null) {
         setData(name, data, exceptionOnFailure);
         return;
      }
      try {
         put(getContainer(clientId), name, data);
         // Rechecks only with exceptionOnFailure; the lookup throws if the session ended during
         // the put.
         checkValid(clientId, exceptionOnFailure);
      } catch (SessionInvalidatedException | SessionDataContainerMissingException e) {
         // Without exceptionOnFailure, a missing container or ended session is only logged and the
         // data is not kept.
         if (exceptionOnFailure) {
            throw e;
         }
         _logger.warn("The session of client " + hash(clientId) + " was invalidated while storing "
               + name);
      }
   }

   /**
    * Stores the data unless the client already has data of that name.
    *
    * @return the data already stored; null when the given data was stored
    */
   public static Object setDataIfAbsent(String name, Object data, String clientId,
         boolean exceptionOnFailure) {
      // putIfAbsent checks and stores in one step, so concurrent callers all get back the first
      // value stored.
      Object current = getContainer(clientId).putIfAbsent(name, data);
      // With exceptionOnFailure, throws if the session ended while the value was stored.
      checkValid(clientId, exceptionOnFailure);
      return current;
   }

   /**
    * @param session the session; null for the current one
    * @return the removed data; null when there was none
    */
   public static Object removeData(String name, HttpSession session) {
      session = session != null ? session : getHttpSession(false);
      if (session == null) {
         return null;
      }
      Map<String, Object> container = getContainer(session);
      if (container != null) {
         return container.remove(name);
      }
      Object data = session.getAttribute(name);
      // Read before removing, since afterwards there is nothing to return.
      session.removeAttribute(name);
      return data;
   }

   private static void store(String name, Object data, HttpSession session,
         boolean exceptionOnFailure) {
      if (session == null) {
         _logger.warn("No session to store " + name + " in");
         return;
      }
      // The servlet container throws IllegalStateException for attribute calls on an invalidated
      // session.
      try {
         Map<String, Object> container = getContainer(session);
         if (container == null) {
            session.setAttribute(name, data);
         } else {
            put(container, name, data);
         }
      } catch (IllegalStateException e) {
         if (exceptionOnFailure) {
            throw new SessionInvalidatedException("The session was invalidated", e);
         }
         _logger.warn("The session was invalidated while storing " + name);
      }
   }

   /** Null data removes the name, as a session attribute set to null does. */
   private static void put(Map<String, Object> container, String name, Object data) {
      // ConcurrentHashMap refuses null values, so null means removal.
      if (data == null) {
         container.remove(name);
      } else {
         container.put(name, data);
      }
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> getContainer(HttpSession session) {
      String clientId = getClientId(session);
      return clientId == null ? null
            : (Map<String, Object>) session.getAttribute(CLIENT_DATA_ATTRIBUTE_PREFIX + clientId);
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> getContainer(String clientId) {
      // An id that was never set, or whose session has ended, has no entry.
      HttpSession session = SESSIONS_BY_CLIENT_ID.get(clientId);
      if (session == null) {
         throw new SessionDataContainerMissingException(
               "No data container for client " + hash(clientId));
      }
      try {
         // The session may have been invalidated after it was registered, before its container was
         // unbound.
         return (Map<String, Object>) session.getAttribute(CLIENT_DATA_ATTRIBUTE_PREFIX + clientId);
      } catch (IllegalStateException e) {
         throw new SessionInvalidatedException(
               "The session of client " + hash(clientId) + " was invalidated", e);
      }
   }

   private static void checkValid(String clientId, boolean exceptionOnFailure) {
      if (exceptionOnFailure) {
         // The result is dropped; the call is made only for its exceptions.
         getContainer(clientId);
      }
   }

   private static String hash(String value) {
      if (value == null) {
         return null;
      }
      try {
         // Only the first 4 digest bytes are kept, giving 8 lowercase hex characters. Logs can
         // then match entries of one session or client without showing the id.
         byte[] digest = MessageDigest.getInstance("SHA-256")
               .digest(value.getBytes(StandardCharsets.UTF_8));
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < 4; i++) {
            sb.append(String.format("%02x", digest[i]));
         }
         return sb.toString();
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must provide SHA-256, so this is not expected to be reached.
         throw new IllegalStateException(e);
      }
   }

   /** A client's data; dropped from the lookup by client id when its session ends. */
   private static final class DataContainer extends ConcurrentHashMap<String, Object>
         implements HttpSessionBindingListener {

      private static final long serialVersionUID = 1L;

      private final String _clientId;

      DataContainer(String clientId) {
         _clientId = clientId;
      }

      /**
       * Called when the attribute is removed or replaced, or the session is invalidated or
       * expires.
       */
      @Override
      public void valueUnbound(HttpSessionBindingEvent event) {
         // Removes the entry only while it still maps to this session, so a newer session
         // registered under the same client id stays.
         SESSIONS_BY_CLIENT_ID.remove(_clientId, event.getSession());
      }
   }
}

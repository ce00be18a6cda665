package com.vmware.vise.util;

import com.vmware.vise.util.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Operation ids: the ids that tie a server's log lines to the user operation that caused them.
 */
public final class OpIdUtil {

   /** The request header in which the client sends the id of its operation. */
   public static final String OP_ID_HEADER = "opId";

   /**
    * Methods that wait on the server by design. They are logged at TRACE rather than DEBUG and
    * never count as slow.
    */
   private static final Set<String> LONG_POLL_METHODS = Set.of("waitForUpdates", "waitForUpdatesEx");

   /**
    * Masking keeps the low 16 bits, so the prefix is one to four hex digits with no leading zeros.
    * It is drawn at random once per class load.
    */
   private static final String PROCESS_PREFIX =
         Integer.toHexString(ThreadLocalRandom.current().nextInt() & 0xffff);
   private static final AtomicLong COUNTER = new AtomicLong();

   private OpIdUtil() {
   }

   /**
    * @return the operation id the client sent with the current request; null when there is none
    */
   public static String getOpIdPrefixFromRequest() {
      RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
      // Null attributes, as on a thread with no request bound, also fail this test and give null.
      if (!(attributes instanceof ServletRequestAttributes)) {
         return null;
      }
      HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
      return request.getHeader(OP_ID_HEADER);
   }

   /**
    * @return a new operation id, unique in this process
    */
   public static String generateOpId() {
      // The counter starts at 1, so the 28th id with prefix "3f2a" is "3f2a-1c".
      return PROCESS_PREFIX + "-" + Long.toHexString(COUNTER.incrementAndGet());
   }

   /**
    * The level a call of the method is logged at with the given logger: TRACE for long polls,
    * DEBUG for the rest, OFF when the logger's level drops it.
    */
   public static LogUtil.LogLevel determineLogLevelFor(Log logger, Method method) {
      if (LONG_POLL_METHODS.contains(method.getName())) {
         // A long poll is logged only when TRACE is on, so DEBUG alone hides it.
         return logger.isTraceEnabled() ? LogUtil.LogLevel.TRACE : LogUtil.LogLevel.OFF;
      }
      return logger.isDebugEnabled() ? LogUtil.LogLevel.DEBUG : LogUtil.LogLevel.OFF;
   }

   /**
    * @return false for the methods that wait on the server by design
    */
   public static boolean shouldSlowInvocationBeLogged(Method method) {
      // Methods that wait on the server by design would otherwise be reported as slow on every
      // call.
      return !LONG_POLL_METHODS.contains(method.getName());
   }
}

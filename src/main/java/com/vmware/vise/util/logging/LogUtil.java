package com.vmware.vise.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Logging helpers.
 */
public final class LogUtil {

   /** The name of the logger of the operation ids of calls to servers. */
   public static final String OP_ID_LOGGER_NAME = "com.vmware.vise.opId";

   /**
    * Looked up once and shared, so every caller writes operation ids to the same logger.
    */
   private static final Log _opIdLogger = LogFactory.getLog(OP_ID_LOGGER_NAME);

   private LogUtil() {
   }

   /** The levels a call may be logged at; OFF means it is not logged. */
   public enum LogLevel {
      OFF, TRACE, DEBUG
   }

   public static Log getOpIdLogger() {
      return _opIdLogger;
   }

   /**
    * Sets the level of a logback logger.
    */
   public static final class LogLevelSetter {

      private LogLevelSetter() {
      }

      /**
       * @throws UnsupportedOperationException when logback is not the logging back end
       */
      public static void setLogLevelStatic(String loggerName, String level) {
         // The factory is whatever back end slf4j is bound to; only logback's loggers have a level
         // that can be set.
         ILoggerFactory factory = LoggerFactory.getILoggerFactory();
         org.slf4j.Logger logger = factory.getLogger(loggerName);
         // Other back ends are refused, so a caller learns the level did not change. Logback's
         // Level.toLevel turns an unknown level name into DEBUG.
         if (!(logger instanceof Logger)) {
            throw new UnsupportedOperationException(
                  "Log levels can only be set with logback, not with " + factory.getClass());
         }
         ((Logger) logger).setLevel(Level.toLevel(level));
      }
   }
}

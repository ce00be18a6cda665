/*
 * Bridges Flex server logging into SLF4J, backed by Logback: each Flex LogEvent goes to the SLF4J
 * logger named after the event's category, at the matching severity. Before it writes the event,
 * logEvent asks setLogLevel to enable that logger for the event's level when it is not already
 * enabled, so Logback does not drop it. The constructor runs a one-time probe to find out whether
 * LogUtil can change levels at runtime. When it cannot, level adjustment is skipped and events
 * pass through at whatever levels Logback already has.
 */
package com.vmware.vise.vim.commons.logging;

import ch.qos.logback.classic.Level;

import com.vmware.vise.util.logging.LogUtil;

import flex.messaging.log.AbstractTarget;
import flex.messaging.log.LogEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class overwrites LoggingTarget to pass all logging information from Flex
 * server to Logback engine (which is our logging provider).
 */
public class Slf4jLoggingTarget extends AbstractTarget {
   
   private static final Logger _logger = LoggerFactory.getLogger(Slf4jLoggingTarget.class);
   
   /**
    * Set once in the constructor and true only when the probe call did not throw
    * UnsupportedOperationException.
    */
   private final boolean _canSetLogLevelProgrammatically;
   // tracks if we already logged an error when setting the log level
   // used to avoid spamming the log in case of repeated logging failures
   private volatile boolean _alreadyLoggedError;
   

   /**
    * Probes level support by setting a throwaway logger to DEBUG. Only
    * UnsupportedOperationException is caught here; any other exception from the probe propagates
    * out of the constructor.
    */
   public Slf4jLoggingTarget() {
      boolean canSetLogLevelProgrammatically;
      try {
         LogUtil.LogLevelSetter.setLogLevelStatic("_dummy_logger_", "DEBUG");
         canSetLogLevelProgrammatically = true;
      } catch (UnsupportedOperationException ex) {
         canSetLogLevelProgrammatically = false;
      }
      _canSetLogLevelProgrammatically = canSetLogLevelProgrammatically;
   }
   
   @Override
   public void logEvent(LogEvent logEvent) {
      // The Flex category becomes the SLF4J logger name, so each Flex category gets its own
      // Logback logger.
      String loggerName = logEvent.logger.getCategory();
      Logger logger = LoggerFactory.getLogger(loggerName);

      short logLevel = logEvent.level;
      // This must come before the dispatch below; otherwise Logback could filter out an event at a
      // level it has not enabled.
      setLogLevel(logger, logLevel);

      // Thresholds are checked from highest to lowest, so a level lying between two constants logs
      // at the lower one. Anything below DEBUG falls through to trace.
      if (logLevel >= LogEvent.ERROR) {
         logger.error(logEvent.message, logEvent.throwable);
      } else if (logLevel >= LogEvent.WARN) {
         logger.warn(logEvent.message, logEvent.throwable);
      } else if (logLevel >= LogEvent.INFO) {
         logger.info(logEvent.message, logEvent.throwable);
      } else if (logLevel >= LogEvent.DEBUG) {
         logger.debug(logEvent.message, logEvent.throwable);
      } else /* logLevel >= LogEvent.ALL */ {
         logger.trace(logEvent.message, logEvent.throwable);
      }
   }
   
   /**
    * Only ever enables a level, never raises a threshold, so loggers stay as verbose as the most
    * detailed event seen so far. Levels that match no case leave the logger unchanged.
    */
   private void setLogLevel(Logger logger, short level) {
      if (!_canSetLogLevelProgrammatically) {
         // not much we can do here
         return;
      }
      
      try {
         switch (level) {
         case LogEvent.ALL:
            if (!logger.isTraceEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.TRACE.levelStr);
            }
            break;
         case LogEvent.DEBUG:
            if (!logger.isDebugEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.DEBUG.levelStr);
            }
            break;
         case LogEvent.INFO:
            if (!logger.isInfoEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.INFO.levelStr);
            }
            break;
         case LogEvent.WARN:
            if (!logger.isWarnEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.WARN.levelStr);
            }
            break;
         case LogEvent.ERROR:
         case LogEvent.FATAL:
            if (!logger.isErrorEnabled()) {
               LogUtil.LogLevelSetter.setLogLevelStatic(logger.getName(), Level.ERROR.levelStr);
            }
            break;
         }
      } catch (Exception ex) {
         // Only the first failure is reported; every later failure is swallowed without a trace.
         if (!_alreadyLoggedError) {
            _logger.error("Failed to set log level", ex);
            _alreadyLoggedError = true;
         }
      }
   }
}

/*
 * Checks that Slf4jLoggingTarget sends each Flex log event to the SLF4J logger named after the
 * Flex logger's category, and translates the Flex level to a Logback level on the way. A
 * ListAppender attached to that Logback logger collects what arrives. The test then reads the
 * levels and messages back in the order they were logged.
 */
package com.vmware.vise.vim.commons.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import flex.messaging.log.LogEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class Slf4jLoggingTargetTest {

   @Test
   void eachFlexEventReachesItsCategoryAtTheMappedLevel() {
      Logger logger = (Logger) LoggerFactory.getLogger("flex.client.test");
      // The level starts at ERROR, yet the INFO and TRACE events are expected to arrive and the
      // level must end at TRACE, so the test relies on logEvent lowering the logger's level.
      logger.setLevel(Level.ERROR);
      ListAppender<ILoggingEvent> appender = new ListAppender<>();
      // Logback appenders drop events until they are started, so start() has to come before any
      // event is logged.
      appender.start();
      logger.addAppender(appender);
      Slf4jLoggingTarget target = new Slf4jLoggingTarget();
      flex.messaging.log.Logger flexLogger = new flex.messaging.log.Logger("flex.client.test");

      target.logEvent(new LogEvent(flexLogger, "fatal", LogEvent.FATAL, null));
      target.logEvent(new LogEvent(flexLogger, "info", LogEvent.INFO, null));
      target.logEvent(new LogEvent(flexLogger, "all", LogEvent.ALL, null));

      List<String> seen = new ArrayList<>();
      for (ILoggingEvent event : appender.list) {
         seen.add(event.getLevel() + " " + event.getMessage());
      }
      // Traced mapping: FATAL becomes ERROR, INFO stays INFO and ALL becomes TRACE, in the order
      // the events were sent.
      assertEquals(List.of("ERROR fatal", "INFO info", "TRACE all"), seen);
      assertEquals(Level.TRACE, logger.getLevel());
   }
}

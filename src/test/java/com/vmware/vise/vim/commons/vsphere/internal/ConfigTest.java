package com.vmware.vise.vim.commons.vsphere.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vise.vim.commons.VcVersionDeterminationStrategy;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The test class path holds a vim-commons-vsphere.properties, and the build sets one of its keys
 * as a system property too.
 */
class ConfigTest {

   @Test
   void theFileIsReadAndASystemPropertyWins() {
      // The configured value is in milliseconds; 30000 ms becomes 30,000,000,000 ns here.
      assertEquals(TimeUnit.MILLISECONDS.toNanos(30000),
            Config.THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS);
      assertEquals(40, Config.THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE);
      // An unknown strategy gives the default one.
      assertEquals(VcVersionDeterminationStrategy.GREATEST_COMMON_LTS_VERSION,
            Config.VC_VERSION_DETERMINATION_STRATEGY);
      assertEquals(20, Config.THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE);
   }
}

/*
 * Exercises the types of pushed updates. PartialUpdate.duplicate must carry over the delta flag,
 * the change id and both times, while the copy gets a deleted list of its own. The item factories
 * set the delta flag, and the NavTreeUpdate builder records its kind and flags.
 */
package com.vmware.vise.vim.commons.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PartialUpdateTest {

   @Test
   void aDuplicateIsTheSameUpdateInNewLists() {
      PartialUpdate<String> full = PartialUpdate.empty();
      assertTrue(full.isEmpty());
      // Items made with of are not deltas; deltaOf, checked at the end, makes a delta item.
      full.updates.add(PartialUpdateItem.of("vm-1", "source"));
      full.isDelta = false;
      full.changeId = "change-7";
      full.timeWhenChangeIsReceived = 10;
      full.timeWhenUpdateIsPushedToTheStream = 20;

      PartialUpdate<String> copy = full.duplicate();
      // Adding to the copy's deleted list must leave the original's list empty, which shows the
      // two lists are not shared.
      copy.deleted.add("vm-2");

      assertFalse(copy.isDelta);
      assertEquals("change-7", copy.changeId);
      assertEquals(10, copy.timeWhenChangeIsReceived);
      assertEquals(20, copy.timeWhenUpdateIsPushedToTheStream);
      // Compared by equality, so the copy must hold items equal to the original's.
      assertEquals(full.updates, copy.updates);
      assertTrue(full.deleted.isEmpty());
      assertFalse(full.updates.get(0).isDelta);
      assertTrue(PartialUpdateItem.deltaOf("vm-1", "source").isDelta);
   }

   @Test
   void theNavTreeBuilderSetsTheKindOfUpdate() {
      NavTreeUpdate update = new NavTreeUpdate.Builder(NavTreeUpdate.CHILDREN_UPDATE)
            .isNameUpdate(true).build();

      // The constructor argument becomes the type, and flags never set on the builder stay false.
      assertEquals(NavTreeUpdate.CHILDREN_UPDATE, update.getType());
      assertTrue(update.isNameUpdate);
      assertFalse(update.isTemplateUpdate);
   }
}

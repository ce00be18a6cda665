package com.vmware.vise.core.model.event;

import java.util.Date;
import java.util.Map;

/**
 * POJO which contains all event information to be provided to the client.
 *
 */
public class ClientEventInfo {
   /** Indication of whether this is a task event. */
   public Boolean isTaskEvent;

   /** Chain ID. */
   public int chainId;

   /** An identifier for a specific event occurrence in the server. */
   public int key;

   /** User who generated this event. */
   public String userName;

   /** Created time. */
   public Date createdTime;

   /** Event severity category key. */
   public String categoryKey;

   /** Event severity category name. */
   public String categoryName;

   /** Type of the event. */
   public String eventType;

   /**
    * Kept apart from the event type so the two strings can differ; the shown code sets neither.
    */
   public String eventTypeId;

   /** Target entity mor. */
   public Object targetEntityMor;

   /** Target entity name. */
   public String targetEntityName;

   /** the existence of the target entity*/
   public Object[] existingEntities;

   /**
    * Set of other entities which are associated with the
    * generated event.
    */
   public Map<String, ClientEventEntityInfo> associatedEntities;

   /** Formatted message. */
   public String fullFormattedMessage;

   /** Linkable formatted message. Should look like formattedMessage but clickable. */
   public String linkableFormattedMessage;

   /** Label Ids. */
   public String labelIds;

   /** Icon information. */
   public String primaryIconId;

   /** Long description. */
   public String longDescription;

   /** Event detail information. */
   public ClientEventDetailInfo eventDetail;

   /** Server guid */
   public String serverGuid;

   /** Server event object - it is kept for internal use on the server side
    * plugin and it should never be sent to the client */
   public Object serverEvent;
}

package com.vmware.vise.vim.commons.notifications;

import java.util.Map;

/**
 * Contains required to handler the notification data
 */
public class NotificationData {
   /**
    * Notification type key; expected to match one of the NotificationTypes constants.
    */
   public String type;

   public String destination;

   public Map<String, Object> notification;
}

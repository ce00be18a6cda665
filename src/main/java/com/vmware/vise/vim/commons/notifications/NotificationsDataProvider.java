package com.vmware.vise.vim.commons.notifications;

import java.util.List;

/**
 * Provides API to obtain notification data in generic form.
 *
 */
public interface NotificationsDataProvider {
   /**
    * Provides notification data for the given vc as per user's permissions.
    */
   List<NotificationData> getNotificationData();
}

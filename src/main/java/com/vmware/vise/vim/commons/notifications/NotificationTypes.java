package com.vmware.vise.vim.commons.notifications;

/**
 * Notifications constants for known types.
 * A unique type is a key which refer to particular data and the client should interpret accordingly.
 * Since each notification is bound by type, it is recommend each source to prefix the notification type with endpoint(vc)
 * which notification is related to. This would allow support for multiple vc group.
 */
public final class NotificationTypes {
   /**
    * Types are plain string keys, so a new type only needs a unique value here that the client
    * also recognizes.
    */
   public static final String VC_DATA_NOTIFICATION = "vc-data-notification";
   public static final String PASSWORD_EXPIRATION_NOTIFICATION = "password-expiration-notification";
   public static final String PLUGIN_DEPLOYMENT_NOTIFICATION = "plugin-deployment-notification";
   public static final String PLUGIN_STATE_CHANGE_NOTIFICATION = "plugin-state-change-notification";
   public static final String SOLUTION_INSTALL_STATE_CHANGE_NOTIFICATION = "solution-install-state-change-notification";
   public static final String VC_LICENSING_EXPIRATION_NOTIFICATION = "licensing-expiration-notification";
   /**
    * The spelling is part of the key value sent to clients, so correcting it changes what clients
    * must match.
    */
   public static final String MAINTAINANCE_NOTIFICATION = "maintainance-notification";
   public static final String UPDATE_NOTIFICATION = "vcenter-update-notification";
   public static final String MIXED_MODE_NOTIFICATION = "mixed-mode-notification";
}

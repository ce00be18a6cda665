package com.vmware.vise.core.model.monitor;

/**
 * A task as the client shows it; only named by this library.
 */
public class ClientTaskInfo {
}

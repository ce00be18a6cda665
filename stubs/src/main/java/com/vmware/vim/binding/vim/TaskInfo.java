// Stand-in for the VMODL binding (outside code): a task's info, only named here.
package com.vmware.vim.binding.vim;

public class TaskInfo {
}

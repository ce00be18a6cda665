// Stand-in for the VMODL binding (outside code): a change record, only named here.
package com.vmware.vim.binding.vim.cdc;

public class InventoryChange {
}

// Stand-in for the VMOMI client library (outside code): a response reader; the project only
// hands it on.
package com.vmware.vim.vmomi.core.soap;

public interface Unmarshaller {
}

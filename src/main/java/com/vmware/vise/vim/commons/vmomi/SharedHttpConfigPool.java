package com.vmware.vise.vim.commons.vmomi;

/**
 * The pool of HTTP configurations shared by clients. Only its I/O modes are used while the pooled
 * implementation stays out of the build.
 */
public interface SharedHttpConfigPool {

   /**
    * The only two modes; a switch over them needs no other case.
    */
   enum IoMode {
      BLOCKING_IO, NON_BLOCKING_IO
   }
}

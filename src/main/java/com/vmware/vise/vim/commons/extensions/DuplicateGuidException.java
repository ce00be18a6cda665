package com.vmware.vise.vim.commons.extensions;

import javax.annotation.Nullable;

/**
 * The exception is thrown if a LinkedVcGroup is attempted to be added to a LinkedVcGroupRegistry with serviceUuid that
 * already exists. Usually thrown by LinkedVcGroupRegistry.addLinkedVcGroup
 */
public class DuplicateGuidException extends RuntimeException {

   /**
    * Set explicitly so that the serialized form stays compatible while the fields stay the same.
    */
   private static final long serialVersionUID = 1L;

   // the guid. can be null
   private final String _guid;

   /**
    * Creates the exception.
    *
    * @param guid the serviceUuid guid can be null
    */
   public DuplicateGuidException(@Nullable String guid) {
      super();
      // The GUID is stored separately from the message, so handlers can read it even when no
      // message is given.
      this._guid = guid;
   }

   /**
    * Creates the exception.
    *
    * @param guid the serviceUuid guid can be null
    * @param msg the associated message. can be null
    */
   public DuplicateGuidException(@Nullable String guid, String msg) {
      super(msg);
      this._guid = guid;
   }

   /**
    * Creates the exception.
    *
    * @param guid the serviceUuid guid can be null
    * @param cause the associated throwable. can be null
    */
   public DuplicateGuidException(@Nullable String guid, Throwable cause) {
      super(cause);
      this._guid = guid;
   }

   /**
    * Creates the exception.
    *
    * @param guid the serviceUuid guid can be null
    * @param msg the associated message. can be null
    * @param cause the associated throwable. can be null
    */
   public DuplicateGuidException(@Nullable String guid, String msg, Throwable cause) {
      super(msg, cause);
      this._guid = guid;
   }

   /**
    * @return the serviceUuid if any or null.
    */
   public @Nullable
   String getGuid() {
      // Null when the constructor was given null. Callers must not assume a GUID is present.
      return _guid;
   }
}

package com.brirelio.pro.collections.store;

import com.brirelio.pro.collections.model.CollectionsWorkspace;

/** Result of loading the Collections workspace: the data plus an honest status for the user. */
public final class WorkspaceLoad {

   public enum Status {
      /** No workspace file existed yet (and no recoverable previous version). */
      NEW,
      /** The workspace was loaded from the current file. */
      LOADED,
      /** The current file was unreadable; the previous good version was restored. */
      RECOVERED_FROM_PREVIOUS,
      /** A format version newer than this application understands: loaded read-only. */
      UNSUPPORTED_VERSION,
      /** Nothing usable could be read: empty workspace, read-only. */
      UNREADABLE
   }

   private final Status status;
   private final CollectionsWorkspace workspace;
   private final String message;

   WorkspaceLoad(Status status, CollectionsWorkspace workspace, String message) {
      this.status = status;
      this.workspace = workspace;
      this.message = message;
   }

   public Status getStatus() {
      return status;
   }

   public CollectionsWorkspace getWorkspace() {
      return workspace;
   }

   /** User-facing explanation; {@code null} when everything loaded normally. */
   public String getMessage() {
      return message;
   }

   /** Whether edits may be persisted to the local workspace. */
   public boolean isWritable() {
      // Derived from the status alone, so it agrees with the write access the store grants: only
      // NEW, LOADED and RECOVERED_FROM_PREVIOUS allow saves.
      return status == Status.NEW || status == Status.LOADED || status == Status.RECOVERED_FROM_PREVIOUS;
   }
}

package com.brirelio.pro.collections.store;

import java.io.IOException;

/** Thrown when another SEPA Generator Pro window already owns the workspace. */
public final class WorkspaceLockedException extends IOException {

   private static final long serialVersionUID = 1L;

   public WorkspaceLockedException() {
      // The no-argument form names the Collections workspace, for example "The Collections
      // workspace is already open in another SEPA Generator Pro window."
      this("Collections");
   }

   public WorkspaceLockedException(String workspaceName) {
      super("The " + workspaceName + " workspace is already open in another SEPA Generator Pro"
            + " window. Close it there before opening " + workspaceName + " here.");
   }
}

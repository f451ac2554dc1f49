package com.brirelio.pro.collections.ui;

/**
 * Host of the workspaces that a restore replaces.
 */
public interface RestoreHost {

	/** Release the workspaces before a restore. */
	void releaseForRestore();

	/** Reopen the workspaces after a restore that did not happen. */
	void reopenAfterCancelledRestore();
}

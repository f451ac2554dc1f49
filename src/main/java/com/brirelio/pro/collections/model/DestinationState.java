/*
 * Two states an export record keeps alongside its destination path.
 */
package com.brirelio.pro.collections.model;

public enum DestinationState {
    ARCHIVED_PENDING_DESTINATION,
    SAVED
}

/*
 * Carries the issue list of a collection that failed its checks, with the exception message made
 * of every issue message, one per line, so logs show them all.
 */
package com.brirelio.pro.collections.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when a collection cannot be exported, carrying every issue the pre-flight checks found.
 */
public final class CollectionValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<CollectionIssue> issues;

    public CollectionValidationException(List<CollectionIssue> issues) {
        super(join(issues));
        // Copies the list first, so later changes to the caller's list do not alter the issues
        // this exception carries.
        this.issues = Collections.unmodifiableList(new ArrayList<>(issues));
    }

    /** A single collection-level problem. */
    public static CollectionValidationException of(String message) {
        return new CollectionValidationException(
                Collections.singletonList(new CollectionIssue(null, message)));
    }

    public List<CollectionIssue> getIssues() {
        return issues;
    }

    /**
     * A newline goes between messages but not before the first, so issues "A" and "B" give "A\nB".
     * An empty list gives an empty message.
     */
    private static String join(List<CollectionIssue> issues) {
        StringBuilder result = new StringBuilder();
        for (CollectionIssue issue : issues) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(issue.getMessage());
        }
        return result.toString();
    }
}

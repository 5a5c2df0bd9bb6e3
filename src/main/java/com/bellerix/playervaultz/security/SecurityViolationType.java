/*
 * Enumerates the kinds of security violation, each with a fixed human-readable description that is
 * set in its constructor and returned by getDescription.
 */
package com.bellerix.playervaultz.security;

/**
 * Security violation types
 */
public enum SecurityViolationType {
    ILLEGAL_ITEM("Attempted to use illegal item"),
    RATE_LIMIT_EXCEEDED("Rate limit exceeded"),
    UNAUTHORIZED_ACCESS("Unauthorized vault access"),
    DATA_CORRUPTION("Data integrity violation"),
    SYSTEM_ERROR("System error occurred"),
    SAVE_FAILURE("Vault save operation failed");

    private final String description;

    SecurityViolationType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Throttles per-player vault opens, item deposits and withdrawals, and admin commands, using one
 * token bucket per player in each of three concurrent maps. Each bucket is created on the player's
 * first check, using the limits in the supplied SecuritySettings. Each allow method returns true
 * at once when rate limiting is disabled. Otherwise it counts the check, consumes a token and
 * records any denial in shared atomic counters that getStats snapshots. getTimeUntilAllowed
 * reports the wait for a player's next token, resetPlayerLimits drops that player's buckets, and
 * cleanup evicts buckets idle for more than twice cooldownSeconds, so a later check starts a
 * fresh, full bucket.
 */
package com.bellerix.playervaultz.security;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Rate limiting system to prevent spam and abuse
 * Uses token bucket algorithm with different limits per operation type
 */
public class RateLimiter {

    /**
     * Every bucket reads its limits from this object when it is created and keeps them until
     * resetPlayerLimits or cleanup removes it.
     */
    private final SecurityConfig.SecuritySettings settings;
    private final Logger logger;

    // Different rate limiting buckets for different operations
    private final ConcurrentHashMap<UUID, TokenBucket> vaultAccessBuckets;
    private final ConcurrentHashMap<UUID, TokenBucket> itemOperationBuckets;
    private final ConcurrentHashMap<UUID, TokenBucket> adminCommandBuckets;

    // Statistics tracking
    private final AtomicLong totalChecks = new AtomicLong(0);
    /**
     * Incremented on every denial of any type, together with the matching per-type counter, so it
     * grows with each of the three per-type counters.
     */
    private final AtomicLong deniedRequests = new AtomicLong(0);
    private final AtomicLong vaultAccessDenied = new AtomicLong(0);
    private final AtomicLong itemOperationDenied = new AtomicLong(0);
    private final AtomicLong adminCommandDenied = new AtomicLong(0);

    public RateLimiter(SecurityConfig.SecuritySettings settings) {
        this.settings = settings;
        this.logger = Logger.getLogger("PlayerVaultZ-RateLimiter");

        this.vaultAccessBuckets = new ConcurrentHashMap<>();
        this.itemOperationBuckets = new ConcurrentHashMap<>();
        this.adminCommandBuckets = new ConcurrentHashMap<>();

        logger.info("Rate limiter initialized");
        logger.info("Vault access limit: " + settings.vaultOpensPerMinute + "/minute");
        logger.info("Item operation limit: " + settings.itemOperationsPerMinute + "/minute");
        logger.info("Admin command limit: " + settings.adminCommandsPerMinute + "/minute");
    }

    /**
     * Check if a player can access their vault
     */
    public boolean allowVaultAccess(UUID playerId) {
        // Disabled limiting returns before counting, so totalChecks and the denial rate cover only
        // checks made while limiting is on.
        if (!settings.rateLimitingEnabled) {
            return true;
        }

        totalChecks.incrementAndGet();

        // computeIfAbsent creates the bucket atomically per key, so concurrent first checks share
        // one bucket; with the default 20 opens per minute it refills at about 0.33 tokens per
        // second and can hold up to 20 + burstTolerance tokens.
        TokenBucket bucket = vaultAccessBuckets.computeIfAbsent(playerId,
                k -> new TokenBucket(
                        settings.vaultOpensPerMinute,
                        60, // 1 minute window
                        settings.burstTolerance
                ));

        boolean allowed = bucket.tryConsume();
        if (!allowed) {
            vaultAccessDenied.incrementAndGet();
            deniedRequests.incrementAndGet();
        }

        return allowed;
    }

    /**
     * Check if a player can perform item operations
     */
    public boolean allowItemDeposit(UUID playerId) {
        return allowItemOperation(playerId, "deposit");
    }

    public boolean allowItemWithdrawal(UUID playerId) {
        return allowItemOperation(playerId, "withdrawal");
    }

    /**
     * Deposits and withdrawals share one bucket per player, so with 100 operations per minute both
     * kinds draw from the same budget; the operation name only appears in the log line.
     */
    private boolean allowItemOperation(UUID playerId, String operation) {
        if (!settings.rateLimitingEnabled) {
            return true;
        }

        totalChecks.incrementAndGet();

        TokenBucket bucket = itemOperationBuckets.computeIfAbsent(playerId,
                k -> new TokenBucket(
                        settings.itemOperationsPerMinute,
                        60, // 1 minute window
                        settings.burstTolerance
                ));

        boolean allowed = bucket.tryConsume();
        if (!allowed) {
            itemOperationDenied.incrementAndGet();
            deniedRequests.incrementAndGet();
            logger.info("Rate limited item " + operation + " for player: " + playerId);
        }

        return allowed;
    }

    /**
     * Check if a player can perform admin commands
     */
    public boolean allowAdminCommand(UUID playerId) {
        if (!settings.rateLimitingEnabled) {
            return true;
        }

        totalChecks.incrementAndGet();

        TokenBucket bucket = adminCommandBuckets.computeIfAbsent(playerId,
                k -> new TokenBucket(
                        settings.adminCommandsPerMinute,
                        60, // 1 minute window
                        settings.burstTolerance
                ));

        boolean allowed = bucket.tryConsume();
        if (!allowed) {
            adminCommandDenied.incrementAndGet();
            deniedRequests.incrementAndGet();
            logger.warning("Rate limited admin command for player: " + playerId);
        }

        return allowed;
    }

    /**
     * Reset rate limits for a specific player
     */
    public void resetPlayerLimits(UUID playerId) {
        // The next check of each type builds a new bucket starting at full capacity; the
        // statistics counters are left untouched.
        vaultAccessBuckets.remove(playerId);
        itemOperationBuckets.remove(playerId);
        adminCommandBuckets.remove(playerId);
        logger.info("Reset rate limits for player: " + playerId);
    }

    /**
     * Get time until next allowed operation (in seconds)
     */
    public int getTimeUntilAllowed(UUID playerId, RateLimitType type) {
        // Only looks up existing buckets, so a player with no bucket for this type (never checked,
        // reset or cleaned up) gets 0; a lookup that finds a bucket also refills it, which moves
        // its lastRefillTime forward.
        TokenBucket bucket = switch (type) {
            case VAULT_ACCESS -> vaultAccessBuckets.get(playerId);
            case ITEM_OPERATION -> itemOperationBuckets.get(playerId);
            case ADMIN_COMMAND -> adminCommandBuckets.get(playerId);
        };

        return bucket != null ? bucket.getTimeUntilNextToken() : 0;
    }

    /**
     * Clean up old rate limit data
     */
    public void cleanup() {
        // An AtomicLong because the removeIf lambdas cannot assign a local variable; it counts
        // removals across all three maps.
        AtomicLong removedCount = new AtomicLong(0);
        // With the default cooldownSeconds of 60 the cutoff lies 120 seconds back, and any bucket
        // whose last refill is older than that is evicted.
        long cutoffTime = Instant.now().getEpochSecond() - (settings.cooldownSeconds * 2);

        // Remove buckets that haven't been used recently
        vaultAccessBuckets.entrySet().removeIf(entry -> {
            // lastRefillTime only moves when a refill runs with at least one whole second elapsed,
            // that is, on checks and wait lookups, so it tracks the bucket's last use to the
            // second.
            if (entry.getValue().getLastRefillTime() < cutoffTime) {
                removedCount.incrementAndGet();
                return true;
            }
            return false;
        });

        itemOperationBuckets.entrySet().removeIf(entry -> {
            if (entry.getValue().getLastRefillTime() < cutoffTime) {
                removedCount.incrementAndGet();
                return true;
            }
            return false;
        });

        adminCommandBuckets.entrySet().removeIf(entry -> {
            if (entry.getValue().getLastRefillTime() < cutoffTime) {
                removedCount.incrementAndGet();
                return true;
            }
            return false;
        });

        long removed = removedCount.get();
        if (removed > 0) {
            logger.info("Cleaned up " + removed + " old rate limit entries");
        }
    }

    /**
     * Get rate limiting statistics
     */
    public RateLimitStats getStats() {
        // Counters are read one after another rather than as one atomic snapshot, and the bucket
        // count sums all three maps, so one player can count up to three times.
        return new RateLimitStats(
                totalChecks.get(),
                deniedRequests.get(),
                vaultAccessDenied.get(),
                itemOperationDenied.get(),
                adminCommandDenied.get(),
                vaultAccessBuckets.size() + itemOperationBuckets.size() + adminCommandBuckets.size()
        );
    }

    /**
     * Token bucket implementation for rate limiting
     */
    private static class TokenBucket {
        /**
         * Starting token count and the amount granted per period; an idle bucket can grow beyond
         * it by burstTolerance.
         */
        private final int capacity;
        private final double refillRate; // tokens per second
        private final int burstTolerance;

        /**
         * Fractional, so partial refills accumulate between checks; volatile so reads outside the
         * synchronized tryConsume see the latest values.
         */
        private volatile double tokens;
        private volatile long lastRefillTime;

        public TokenBucket(int tokensPerPeriod, int periodSeconds, int burstTolerance) {
            this.capacity = tokensPerPeriod;
            // Tokens per second, e.g. 100 per 60 seconds gives about 1.67.
            this.refillRate = (double) tokensPerPeriod / periodSeconds;
            this.burstTolerance = burstTolerance;

            // Starts at capacity, not capacity plus burstTolerance; the burst headroom is only
            // reached by refilling while idle.
            this.tokens = capacity; // Start with full bucket
            this.lastRefillTime = Instant.now().getEpochSecond();
        }

        public synchronized boolean tryConsume() {
            refill();

            // A whole token is needed, so a bucket holding 0.9 denies the request and keeps its
            // 0.9 for later refills.
            if (tokens >= 1.0) {
                tokens -= 1.0;
                return true;
            }

            return false;
        }

        private void refill() {
            // Epoch-second resolution: calls within the same second add nothing, and each elapsed
            // whole second adds refillRate tokens, e.g. 3 seconds at 20 per minute add 1.0 token.
            long now = Instant.now().getEpochSecond();
            long timeElapsed = now - lastRefillTime;

            if (timeElapsed > 0) {
                double tokensToAdd = timeElapsed * refillRate;
                // Capped at capacity + burstTolerance, 25 with the vault-access defaults.
                tokens = Math.min(capacity + burstTolerance, tokens + tokensToAdd);
                lastRefillTime = now;
            }
        }

        public int getTimeUntilNextToken() {
            refill();
            if (tokens >= 1.0) {
                return 0;
            }

            // E.g. 0.4 tokens at 20 per minute needs 0.6 more, and 0.6 / 0.333 = 1.8, rounded up
            // to 2 seconds; a limit of 0 per period makes refillRate 0, the division gives
            // infinity, and the int cast yields Integer.MAX_VALUE.
            double tokensNeeded = 1.0 - tokens;
            return (int) Math.ceil(tokensNeeded / refillRate);
        }

        public long getLastRefillTime() {
            return lastRefillTime;
        }

        /**
         * Refills first, so the value includes time passed since the last check.
         */
        public double getCurrentTokens() {
            refill();
            return tokens;
        }
    }

    /**
     * Types of rate limited operations
     */
    public enum RateLimitType {
        /**
         * Selects which of the three bucket maps getTimeUntilAllowed reads; item deposits and
         * withdrawals both map to ITEM_OPERATION.
         */
        VAULT_ACCESS,
        ITEM_OPERATION,
        ADMIN_COMMAND
    }

    /**
     * Statistics about rate limiting
     */
    public static class RateLimitStats {
        /**
         * Values are copied in at construction, so this object does not change as the limiter
         * keeps counting.
         */
        private final long totalChecks;
        private final long deniedRequests;
        private final long vaultAccessDenied;
        private final long itemOperationDenied;
        private final long adminCommandDenied;
        private final int activeBuckets;

        public RateLimitStats(long totalChecks, long deniedRequests, long vaultAccessDenied,
                              long itemOperationDenied, long adminCommandDenied, int activeBuckets) {
            this.totalChecks = totalChecks;
            this.deniedRequests = deniedRequests;
            this.vaultAccessDenied = vaultAccessDenied;
            this.itemOperationDenied = itemOperationDenied;
            this.adminCommandDenied = adminCommandDenied;
            this.activeBuckets = activeBuckets;
        }

        // Getters
        public long getTotalChecks() { return totalChecks; }
        public long getDeniedRequests() { return deniedRequests; }
        public long getVaultAccessDenied() { return vaultAccessDenied; }
        public long getItemOperationDenied() { return itemOperationDenied; }
        public long getAdminCommandDenied() { return adminCommandDenied; }
        public int getActiveBuckets() { return activeBuckets; }

        /**
         * A fraction, not a percent: 5 denials in 200 checks gives 0.025, and with no checks it
         * returns 0.0 instead of dividing by zero.
         */
        public double getDenialRate() {
            return totalChecks > 0 ? (double) deniedRequests / totalChecks : 0.0;
        }

        @Override
        public String toString() {
            // %% prints a literal percent sign after the rate scaled by 100, e.g. 2.50%.
            return String.format(
                    "RateLimitStats{checks=%d, denied=%d (%.2f%%), vault=%d, items=%d, admin=%d, buckets=%d}",
                    totalChecks, deniedRequests, getDenialRate() * 100,
                    vaultAccessDenied, itemOperationDenied, adminCommandDenied, activeBuckets
            );
        }
    }
}

/*
 * Keeps player vaults in a SQLite file through a HikariCP pool, and runs each public data
 * operation off the caller's thread on a two-thread executor, returning a CompletableFuture.
 * initialize must run first: it opens the pool and creates the schema. shutdown drains the
 * executor before it closes the pool. A vault is one row in vaults keyed by owner and number, and
 * its pages are serialized blobs in vault_pages linked by that row's id. Saves rewrite the vault
 * row and replace all of its page rows in one transaction, and loads read the row and then its
 * pages in page order.
 */
package com.bellerix.playervaultz.core.storage;

import com.bellerix.playervaultz.core.storage.serialization.ItemSerializer;
import com.bellerix.playervaultz.core.vault.Vault;
import com.bellerix.playervaultz.core.vault.VaultMetadata;
import com.bellerix.playervaultz.core.vault.VaultPage;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.plugin.Plugin;

/**
 * Manages database operations for PlayerVaultZ.
 * Uses a pooled SQLite connection via HikariCP.
 */
public class StorageManager {

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Null until initialize calls setupDatabase. Each async method takes a fresh connection from
     * it and closes it when done, so initialize must come before any other call.
     */
    private HikariDataSource dataSource;
    private final ExecutorService executor;
    private final ItemSerializer itemSerializer;

    /**
     * Creating the manager opens no database; only the executor and serializer exist until
     * initialize runs.
     */
    public StorageManager(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // Two worker threads run every async operation, so these tasks hold at most two of the
        // pool's three connections at once.
        this.executor = Executors.newFixedThreadPool(2);
        this.itemSerializer = new ItemSerializer();
    }

    public void initialize() throws SQLException {
        // The pool must exist before createTables asks it for a connection.
        setupDatabase();
        createTables();
    }

    /**
     * The executor is stopped first so no new tasks are accepted, and the tasks already queued
     * finish before the pool closes.
     */
    public void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits at most 30 seconds; the pool is closed below either way.
                executor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; the pool is still
                // closed below.
                Thread.currentThread().interrupt();
            }
        }
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Creates the plugin's data folder if needed, because SQLite creates the database file but not
     * its parent folders.
     */
    private void setupDatabase() {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        // For a data folder at /srv/plugin this gives jdbc:sqlite:/srv/plugin/vaults.db.
        String dbPath = dataFolder.getAbsolutePath() + File.separator + "vaults.db";
        String jdbcUrl = "jdbc:sqlite:" + dbPath;

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(jdbcUrl);
        // At most three connections, with one kept idle. A caller waits up to 30 s for a
        // connection, idle ones close after 10 min, each one is replaced after 30 min, and a
        // connection held longer than 60 s is logged as a possible leak.
        config.setMaximumPoolSize(3);
        config.setMinimumIdle(1);
        config.setConnectionTimeout(30000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);
        config.setLeakDetectionThreshold(60000);

        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");
        config.addDataSourceProperty("cache_size", "10000");
        config.addDataSourceProperty("temp_store", "memory");

        config.addDataSourceProperty("foreign_keys", "on");

        dataSource = new HikariDataSource(config);

        logger.info("SQLite database initialized at: " + dbPath);
    }

    private void createTables() throws SQLException {

        logger.info("Creating database tables...");
        createTablesManually();
    }

    private void createTablesManually() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            // All schema statements run in one transaction that is committed at the end. On a
            // SQLException the error is logged and rethrown, so initialize fails.
            conn.setAutoCommit(false);

            String createVaultsTable =
                    "CREATE TABLE IF NOT EXISTS vaults (\n" +
                            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "    owner_uuid TEXT NOT NULL,\n" +
                            "    vault_number INTEGER NOT NULL,\n" +
                            "    created_at INTEGER NOT NULL,\n" +
                            "    last_opened INTEGER NOT NULL,\n" +
                            "    last_modified INTEGER NOT NULL,\n" +
                            "    times_opened INTEGER DEFAULT 0,\n" +
                            "    last_opened_by TEXT,\n" +
                            "    custom_icon TEXT,\n" +
                            "    custom_name TEXT,\n" +
                            "    custom_data TEXT,\n" +
                            "    UNIQUE(owner_uuid, vault_number)\n" +
                            ")\n";

            String createVaultPagesTable =
                    "CREATE TABLE IF NOT EXISTS vault_pages (\n" +
                            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "    vault_id INTEGER NOT NULL,\n" +
                            "    page_number INTEGER NOT NULL,\n" +
                            "    items_data BLOB NOT NULL,\n" +
                            "    FOREIGN KEY(vault_id) REFERENCES vaults(id) ON DELETE CASCADE,\n" +
                            "    UNIQUE(vault_id, page_number)\n" +
                            ")\n";

            String createPlayerSettingsTable =
                    "CREATE TABLE IF NOT EXISTS player_settings (\n" +
                            "    player_uuid TEXT PRIMARY KEY,\n" +
                            "    max_vaults INTEGER DEFAULT 1,\n" +
                            "    navigation_style TEXT DEFAULT 'ARROWS',\n" +
                            "    auto_sort BOOLEAN DEFAULT 0,\n" +
                            "    sound_enabled BOOLEAN DEFAULT 1,\n" +
                            "    last_seen INTEGER,\n" +
                            "    settings_data TEXT\n" +
                            ")\n";

            String createImportHistoryTable =
                    "CREATE TABLE IF NOT EXISTS import_history (\n" +
                            "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                            "    player_uuid TEXT NOT NULL,\n" +
                            "    import_type TEXT NOT NULL,\n" +
                            "    imported_at INTEGER NOT NULL,\n" +
                            "    source_vaults INTEGER NOT NULL,\n" +
                            "    imported_vaults INTEGER NOT NULL,\n" +
                            "    import_data TEXT,\n" +
                            "    status TEXT DEFAULT 'COMPLETED'\n" +
                            ")\n";

            String[] indexes = {
                    "CREATE INDEX IF NOT EXISTS idx_vaults_owner ON vaults(owner_uuid)",
                    "CREATE INDEX IF NOT EXISTS idx_vaults_owner_number ON vaults(owner_uuid, vault_number)",
                    "CREATE INDEX IF NOT EXISTS idx_vault_pages_vault ON vault_pages(vault_id)",
                    "CREATE INDEX IF NOT EXISTS idx_vault_pages_vault_page ON vault_pages(vault_id, page_number)",
                    "CREATE INDEX IF NOT EXISTS idx_player_settings_uuid ON player_settings(player_uuid)",
                    "CREATE INDEX IF NOT EXISTS idx_import_history_player ON import_history(player_uuid)"
            };

            // IF NOT EXISTS lets each start run these statements again against an existing
            // database file without error.
            try (var ps = conn.prepareStatement(createVaultsTable)) {
                ps.execute();
            }

            // Adds the column to a vaults table that was created without it. Where the column
            // already exists, as in a table just created above, SQLite rejects the ALTER and the
            // exception is dropped.
            try {
                conn.prepareStatement("ALTER TABLE vaults ADD COLUMN custom_icon TEXT").execute();
            } catch (SQLException ignored) {}

            try {
                conn.prepareStatement("ALTER TABLE vaults ADD COLUMN custom_name TEXT").execute();
            } catch (SQLException ignored) {}

            try (var ps = conn.prepareStatement(createVaultPagesTable)) {
                ps.execute();
            }

            try (var ps = conn.prepareStatement(createPlayerSettingsTable)) {
                ps.execute();
            }

            try (var ps = conn.prepareStatement(createImportHistoryTable)) {
                ps.execute();
            }

            for (String indexSQL : indexes) {
                try (var ps = conn.prepareStatement(indexSQL)) {
                    ps.execute();
                }
            }

            // When a vault_pages row is updated, this stamps its vault with the current time in
            // milliseconds at whole-second precision. strftime('%s') gives seconds, so 1000
            // seconds becomes 1000000, the same epoch-millisecond form that loadVaultSync reads.
            String createTrigger =
                    "CREATE TRIGGER IF NOT EXISTS update_vault_modified\n" +
                            "    AFTER UPDATE ON vault_pages\n" +
                            "    FOR EACH ROW\n" +
                            "BEGIN\n" +
                            "    UPDATE vaults\n" +
                            "    SET last_modified = strftime('%s', 'now') * 1000\n" +
                            "    WHERE id = NEW.vault_id;\n" +
                            "END\n";

            try (var ps = conn.prepareStatement(createTrigger)) {
                ps.execute();
            }

            conn.commit();
            logger.info("Database schema created manually (fallback method)");

        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to create database schema manually", e);
            throw e;
        }
    }

    /**
     * The future completes with null both when no row exists and when the query fails, so callers
     * cannot tell these apart. A stored page that can't be read completes it exceptionally.
     */
    public CompletableFuture<Vault> loadVault(UUID owner, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            // The connection opened here is passed down, so the vault row and its pages are read
            // on the same connection.
            try (Connection conn = dataSource.getConnection()) {
                return loadVaultSync(conn, owner, vaultNumber);
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to load vault " + vaultNumber + " for " + owner, e);
                return null;
            }
        }, executor);
    }

    /**
     * Returns null when no row matches the owner and number. Otherwise it builds metadata from the
     * row and attaches the vault's pages.
     */
    private Vault loadVaultSync(Connection conn, UUID owner, int vaultNumber) throws SQLException {
        String vaultQuery = "SELECT * FROM vaults WHERE owner_uuid = ? AND vault_number = ?";

        try (PreparedStatement ps = conn.prepareStatement(vaultQuery)) {
            ps.setString(1, owner.toString());
            ps.setInt(2, vaultNumber);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                // Timestamps are epoch milliseconds, as saveVaultSync writes them; custom_data
                // always parses to an empty map.
                VaultMetadata metadata = new VaultMetadata(
                        Instant.ofEpochMilli(rs.getLong("created_at")),
                        Instant.ofEpochMilli(rs.getLong("last_opened")),
                        Instant.ofEpochMilli(rs.getLong("last_modified")),
                        rs.getInt("times_opened"),
                        rs.getString("last_opened_by"),
                        parseCustomData(rs.getString("custom_data"))
                );

                // If the custom_icon or custom_name column is missing, getString throws. That is
                // caught, so the vault still loads with neither value set.
                try {
                    String iconName = rs.getString("custom_icon");
                    if (iconName != null && !iconName.isEmpty()) {
                        try {
                            // The icon is stored as a Material constant name; a name with no
                            // matching constant leaves the icon unset.
                            metadata.setCustomIcon(Material.valueOf(iconName));
                        } catch (IllegalArgumentException ignored) {

                        }
                    }

                    String customName = rs.getString("custom_name");
                    if (customName != null && !customName.isEmpty()) {
                        metadata.setCustomName(customName);
                    }
                } catch (SQLException ignored) {

                }

                // Read while the vault's result set is still open, with the page query on the same
                // connection.
                List<VaultPage> pages = loadVaultPages(conn, rs.getInt("id"));

                return new Vault(owner, vaultNumber, pages, metadata);
            }
        }
    }

    private List<VaultPage> loadVaultPages(Connection conn, int vaultId) throws SQLException {
        List<VaultPage> pages = new ArrayList<>();
        // Ordered by page_number, so the list is in ascending page order; a vault with no page
        // rows gets an empty list.
        String pageQuery = "SELECT page_number, items_data FROM vault_pages WHERE vault_id = ? ORDER BY page_number";

        try (PreparedStatement ps = conn.prepareStatement(pageQuery)) {
            ps.setInt(1, vaultId);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int pageNumber = rs.getInt("page_number");
                    byte[] itemsData = rs.getBytes("items_data");

                    // A page that fails to deserialize fails the whole load, so no later save of a
                    // vault without that page rewrites its stored row away.
                    try {
                        VaultPage page = new VaultPage(pageNumber, itemSerializer.deserialize(itemsData));
                        pages.add(page);
                    } catch (Exception e) {
                        throw new IllegalStateException("Failed to deserialize page " + pageNumber + " for vault " + vaultId, e);
                    }
                }
            }
        }

        return pages;
    }

    public CompletableFuture<Boolean> saveVault(Vault vault) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection()) {
                // Manual commit makes the row upsert, the page delete and the page inserts one
                // unit: either all of them apply or the rollback below undoes them.
                conn.setAutoCommit(false);

                boolean success = saveVaultSync(conn, vault);

                // success is false only when the vault's id cannot be found after the upsert.
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }

                return success;
            } catch (SQLException e) {
                // Any SQLException, from getting the connection through to the commit, completes
                // the future with false.
                logger.log(Level.WARNING, "Failed to save vault " + vault.getIdentifier(), e);
                return false;
            }
        }, executor);
    }

    private boolean saveVaultSync(Connection conn, Vault vault) throws SQLException {

        // INSERT OR REPLACE settles a clash on UNIQUE(owner_uuid, vault_number) by removing the
        // old row and inserting a new one with a new id. An owner therefore never has two rows for
        // one vault number, and the id is read back below.
        String vaultUpsert =
                "INSERT OR REPLACE INTO vaults\n" +
                        "(owner_uuid, vault_number, created_at, last_opened, last_modified, times_opened, last_opened_by, custom_icon, custom_name, custom_data)\n" +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";

        int vaultId;

        try (PreparedStatement ps = conn.prepareStatement(vaultUpsert, Statement.RETURN_GENERATED_KEYS)) {
            VaultMetadata meta = vault.getMetadata();

            ps.setString(1, vault.getOwner().toString());
            ps.setInt(2, vault.getVaultNumber());
            ps.setLong(3, meta.getCreatedAt().toEpochMilli());
            ps.setLong(4, meta.getLastOpened().toEpochMilli());
            ps.setLong(5, meta.getLastModified().toEpochMilli());
            ps.setInt(6, meta.getTimesOpened());
            ps.setString(7, meta.getLastOpenedBy());
            // The icon is saved by its enum name, the form loadVaultSync parses back; custom data
            // is always written as {}.
            ps.setString(8, meta.getCustomIcon() != null ? meta.getCustomIcon().name() : null);
            ps.setString(9, meta.getCustomName());
            ps.setString(10, serializeCustomData(meta.getCustomData()));

            ps.executeUpdate();

            // The generated key is the new row's id. If the driver returns none, the id is looked
            // up by owner and number, and if that also finds nothing the method returns false so
            // saveVault rolls back.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    vaultId = rs.getInt(1);
                } else {

                    String idQuery = "SELECT id FROM vaults WHERE owner_uuid = ? AND vault_number = ?";
                    try (PreparedStatement idPs = conn.prepareStatement(idQuery)) {
                        idPs.setString(1, vault.getOwner().toString());
                        idPs.setInt(2, vault.getVaultNumber());
                        try (ResultSet idRs = idPs.executeQuery()) {
                            if (idRs.next()) {
                                vaultId = idRs.getInt("id");
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Every existing page row of the vault is deleted and the current pages are inserted, so a
        // page missing from vault.getPages() no longer exists after the commit.
        String deletePages = "DELETE FROM vault_pages WHERE vault_id = ?";
        try (PreparedStatement ps = conn.prepareStatement(deletePages)) {
            ps.setInt(1, vaultId);
            ps.executeUpdate();
        }

        String insertPage = "INSERT INTO vault_pages (vault_id, page_number, items_data) VALUES (?, ?, ?)";
        // Each page is serialized and added to one batch. With no pages the batch is empty and the
        // vault is left with no page rows.
        try (PreparedStatement ps = conn.prepareStatement(insertPage)) {
            for (VaultPage page : vault.getPages()) {
                ps.setInt(1, vaultId);
                ps.setInt(2, page.getPageNumber());
                ps.setBytes(3, itemSerializer.serialize(page.getItems()));
                ps.addBatch();
            }
            ps.executeBatch();
        }

        return true;
    }

    public CompletableFuture<Boolean> deleteVault(UUID owner, int vaultNumber) {
        return CompletableFuture.supplyAsync(() -> {
            // Runs as a single statement in auto-commit mode. Its page rows are covered by the
            // schema's ON DELETE CASCADE, which applies when foreign keys are enforced on the
            // connection.
            try (Connection conn = dataSource.getConnection()) {
                String deleteQuery = "DELETE FROM vaults WHERE owner_uuid = ? AND vault_number = ?";
                try (PreparedStatement ps = conn.prepareStatement(deleteQuery)) {
                    ps.setString(1, owner.toString());
                    ps.setInt(2, vaultNumber);
                    // True only when a vault row was deleted; a missing vault gives false, just as
                    // a failure does.
                    return ps.executeUpdate() > 0;
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to delete vault " + vaultNumber + " for " + owner, e);
                return false;
            }
        }, executor);
    }

    public CompletableFuture<List<Integer>> getPlayerVaults(UUID owner) {
        return CompletableFuture.supplyAsync(() -> {
            // Created before the query, so a failure returns what was collected so far, which is
            // empty unless the failure came mid-read. The error is only logged, and callers see
            // the same result as for an owner with no vaults.
            List<Integer> vaults = new ArrayList<>();
            try (Connection conn = dataSource.getConnection()) {
                // Numbers come back in ascending order, so stored vaults 3, 1 and 2 give [1, 2,
                // 3].
                String query = "SELECT vault_number FROM vaults WHERE owner_uuid = ? ORDER BY vault_number";
                try (PreparedStatement ps = conn.prepareStatement(query)) {
                    ps.setString(1, owner.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            vaults.add(rs.getInt("vault_number"));
                        }
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.WARNING, "Failed to get vaults for " + owner, e);
            }
            return vaults;
        }, executor);
    }

    /**
     * Custom data is not parsed yet; always returns an empty map.
     */
    private Map<String, Object> parseCustomData(String json) {

        return new HashMap<>();
    }

    /**
     * Custom data is not serialized yet; always returns an empty JSON object.
     */
    private String serializeCustomData(Map<String, Object> data) {

        return "{}";
    }

    public CompletableFuture<Boolean> isHealthy() {
        return CompletableFuture.supplyAsync(() -> {
            // Getting a connection waits up to the pool's 30 s timeout, and a timeout or any other
            // SQLException yields false; isValid allows 5 seconds for its own check.
            try (Connection conn = dataSource.getConnection()) {
                return conn.isValid(5);
            } catch (SQLException e) {
                return false;
            }
        }, executor);
    }
}

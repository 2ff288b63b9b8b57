-- Stand-in for the database dictionary of managed OB clusters (the real clusters cannot be had here).
-- One row per tenant database; the database name is a schema of the stand-in database.
CREATE TABLE IF NOT EXISTS stub_ob_database (
    cluster_id BIGINT NOT NULL,
    ob_tenant_id BIGINT NOT NULL,
    database_id BIGINT NOT NULL,
    database_name VARCHAR(128) NOT NULL,
    PRIMARY KEY (cluster_id, ob_tenant_id, database_id)
);

-- Tables that MigrationMapper reads and writes; apply once to the database before the first start.
CREATE TABLE migrations (
  name VARCHAR(255) PRIMARY KEY,
  run_instant TIMESTAMP
);

CREATE TABLE locks (
  type VARCHAR(255) PRIMARY KEY
);

-- The row that Migrator locks, so only one node runs the migrations at a time.
INSERT INTO locks (type) VALUES ('com.zalvono.migration.Migrator');

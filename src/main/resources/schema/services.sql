-- Tables named by the SQL of the public services (mservice).
CREATE TABLE IF NOT EXISTS t_dmw_easidmapping (
  feasid VARCHAR(100) NOT NULL,
  fconstellationid BIGINT DEFAULT 0 NOT NULL,
  fbostype VARCHAR(50) DEFAULT ''
);

-- Check items and their multi-value module and object columns (upgrade hook).
CREATE TABLE IF NOT EXISTS t_dmw_checkitem_eas (fid BIGINT NOT NULL PRIMARY KEY);
ALTER TABLE t_dmw_checkitem_eas ADD COLUMN IF NOT EXISTS fmigrationobject BIGINT DEFAULT 0;
ALTER TABLE t_dmw_checkitem_eas ADD COLUMN IF NOT EXISTS fmigrationmodule BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_dmw_checkitem_easmodule (
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT DEFAULT 0 NOT NULL,
  fbasedataid BIGINT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS t_dmw_checkitem_easobj (
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT DEFAULT 0 NOT NULL,
  fbasedataid BIGINT DEFAULT 0 NOT NULL
);

-- Universal conversion mappings: header orgs copied to each mapping row (upgrade hook).
CREATE TABLE IF NOT EXISTS t_dmw_universal_convert (fid BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE IF NOT EXISTS t_dmw_univ_mapping (fentryid BIGINT NOT NULL PRIMARY KEY);
ALTER TABLE t_dmw_univ_mapping ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_dmw_univ_org (fpkid BIGINT NOT NULL PRIMARY KEY);
ALTER TABLE t_dmw_univ_org ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0;
ALTER TABLE t_dmw_univ_org ADD COLUMN IF NOT EXISTS fbasedataid BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_dmw_univ_orgentry (
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fentryid BIGINT DEFAULT 0,
  fbasedataid BIGINT DEFAULT 0
);

-- Reverse-migration control (EASMigrateServiceImpl checks that the table exists).
CREATE TABLE IF NOT EXISTS t_dmw_migration_control (fid BIGINT NOT NULL PRIMARY KEY);

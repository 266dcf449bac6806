-- Tables named by the set-up screens' SQL that are not an entity's table (those follow the ORM store):
-- the multi-org tables of universal conversion mappings, read and filled by the upgrade hook that
-- ConvGeneralSaveValidator runs.
CREATE TABLE IF NOT EXISTS t_dmw_univ_org (fpkid BIGINT NOT NULL PRIMARY KEY);
ALTER TABLE t_dmw_univ_org ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0;
ALTER TABLE t_dmw_univ_org ADD COLUMN IF NOT EXISTS fbasedataid BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS t_dmw_univ_orgentry (
  fpkid BIGINT NOT NULL PRIMARY KEY,
  fentryid BIGINT DEFAULT 0,
  fbasedataid BIGINT DEFAULT 0
);

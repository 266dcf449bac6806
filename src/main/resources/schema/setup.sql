-- Tables named by the set-up screens' SQL. t_dmw_disable_mid is the table of the mirror-record entity
-- dmw_disable_mid (the stand-in keeps it equal to the ORM store); the enable/disable operations update
-- its status by SQL.
CREATE TABLE IF NOT EXISTS t_dmw_disable_mid (
  fid BIGINT NOT NULL PRIMARY KEY,
  fxhid BIGINT DEFAULT 0,
  fxhentity VARCHAR(100) DEFAULT '',
  fenableop VARCHAR(50) DEFAULT '',
  fdisabledop VARCHAR(50) DEFAULT '',
  fxhstatus VARCHAR(1) DEFAULT '0'
);

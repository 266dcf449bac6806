-- Multi-entity import. The import-target tree's SQL names its parent column fparentid; the store's field is parent.
CREATE TABLE IF NOT EXISTS t_dmw_import_target (fid BIGINT, fparent BIGINT, fparentid BIGINT GENERATED ALWAYS AS (fparent));

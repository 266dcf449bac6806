-- Data collection. The import-result rows' SQL names their collect detail fmentryid; the store's parent column is fid.
CREATE TABLE IF NOT EXISTS t_dmw_importresultentry (fentryid BIGINT, fid BIGINT, fseq BIGINT,
  fmentryid BIGINT GENERATED ALWAYS AS (fid), ffilename VARCHAR, fdatastatus VARCHAR, ferrormsg VARCHAR, ferrorfile VARCHAR,
  flogid BIGINT, fimportorid BIGINT, fimportdate TIMESTAMP, freportdate BIGINT);

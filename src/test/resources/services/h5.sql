INSERT INTO t_dmw_universal_convert (fid) VALUES (100);
INSERT INTO t_dmw_univ_mapping (fentryid, fid) VALUES (101, 100), (102, 100);
INSERT INTO t_dmw_univ_org (fpkid, fid, fbasedataid) VALUES (1, 100, 7001), (2, 100, 7002);

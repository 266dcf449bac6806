INSERT INTO t_dmw_universal_convert (fid) VALUES (200), (300);
INSERT INTO t_dmw_univ_org (fpkid, fid, fbasedataid) VALUES (3, 200, 7001);
INSERT INTO t_dmw_univ_mapping (fentryid, fid) VALUES (301, 300);

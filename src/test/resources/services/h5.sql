INSERT INTO t_dmw_univ_org (fpkid, fid, fbasedataid) VALUES (1, 100, 7001), (2, 100, 7002);

INSERT INTO t_dmw_easidmapping (feasid, fconstellationid, fbostype) VALUES ('0b6f7c1e-2222-4000-8000-000000000001CCE7AED4', 555, 'CCE7AED4');

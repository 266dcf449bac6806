-- Schema of the app database for the migration engine. The project, check item, repair log and push record
-- tables are entity tables (their layouts' aliases), kept equal to the ORM store by the stand-in.
-- The cash flow check items read which organisations use a cash flow item from its usage register.
create table if not exists t_gl_cashflowitemusereg (fdataid bigint, fuseorgid bigint, fassignorgid bigint, fisassign varchar(1));

create table T_BD_Currency (FID varchar(44), FNumber varchar(20), FName_L2 varchar(80), FPrecision int);
insert into T_BD_Currency values ('c1', 'BB01', '人民币', 4), ('c2', 'BB02', '美元', 2), ('c3', 'BB03', '港币', 2);

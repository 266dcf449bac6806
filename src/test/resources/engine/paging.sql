create table T_ORG_BaseUnit (FID varchar(44), FNumber varchar(20), FName_L2 varchar(80), FIsUnion varchar(1));
insert into T_ORG_BaseUnit select 'F' || lpad(cast(x as varchar), 6, '0'), 'O' || x, '组织' || x, '0' from system_range(1, 10500);

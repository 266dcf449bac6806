create table T_ORG_BaseUnit (FID varchar(44), FNumber varchar(20), FName_L2 varchar(80), FIsUnion varchar(1));
create table T_Org_Admin (FID varchar(44), FLayerTypeID varchar(44));
create table T_ORG_LayerType (FID varchar(44), FName_L2 varchar(80));
insert into T_ORG_BaseUnit values ('e1', 'O1', '华东公司', '0'), ('e2', 'O2', '华南公司', '0'), ('e3', 'O3', '虚体', '1');
insert into T_Org_Admin values ('e1', 'L1'), ('e2', 'L1');
insert into T_ORG_LayerType values ('L1', '公司');

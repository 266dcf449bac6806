create table T_ORG_BASEUNIT (FID varchar(44), FNUMBER varchar(80), FNAME_L2 varchar(255), FSIMPLENAME varchar(80), FISUNION char(1));
create table T_ORG_ADMIN (FID varchar(44), FLAYERTYPEID varchar(44));
create table T_ORG_LAYERTYPE (FID varchar(44), FNAME_L2 varchar(255));
insert into T_ORG_LAYERTYPE values ('L1', '公司'), ('L2', '部门');
insert into T_ORG_BASEUNIT values ('U1', '01', '总部', 'HQ', '0'), ('U2', '02', '分公司', 'BR', '0'), ('U3', '09', '合并范围', 'UN', '1');
insert into T_ORG_ADMIN values ('U1', 'L1'), ('U2', 'L1'), ('U3', 'L2');

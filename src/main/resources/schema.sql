-- 币种
create table if not exists fvirtualcointype (
	fId int auto_increment primary key,
	fName varchar(64),
	fShortName varchar(32),
	fstatus int,
	fisauto int,
	mainAddr varchar(128),
	fisEth boolean,
	fisToken boolean,
	faddress varchar(128),
	faccess_key varchar(128),
	fsecrt_key varchar(128),
	fip varchar(64),
	fport varchar(16),
	fpassword varchar(128)
);
-- 用户充值地址
create table if not exists fvirtualaddress (
	fId int auto_increment primary key,
	fVi_fId int,
	fAdderess varchar(128),
	fuid int
);
-- 充值、提币记录
create table if not exists fvirtualcaptualoperation (
	fId int auto_increment primary key,
	FUs_fId2 int,
	fVi_fId2 int,
	fCreateTime datetime,
	ftradeUniqueNumber varchar(128),
	fType int,
	fStatus int,
	recharge_virtual_address varchar(128),
	fAmount double,
	ffees double,
	fconfirmations int,
	fhasOwner int,
	version int,
	remark varchar(255),
	flastUpdateTime datetime
);
-- 用户钱包
create table if not exists fvirtualwallet (
	fId int auto_increment primary key,
	fVi_fId int,
	fuid int,
	fTotal double,
	fLastUpdateTime datetime
);

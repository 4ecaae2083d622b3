create table if not exists ibps_saas_tenant (
	id_ varchar(64) not null,
	code_ varchar(64) not null,
	status_ varchar(32) not null,
	primary key (id_)
);

create table if not exists ibps_saas_tenant_schema (
	tenant_id_ varchar(64) not null,
	provider_id_ varchar(128) not null,
	schema_ varchar(128),
	ds_alias_ varchar(128),
	schema_status_ varchar(32) not null,
	primary key (tenant_id_, provider_id_)
);

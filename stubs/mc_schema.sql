-- The MC database that the stand-in LoginMCService reads.
create table if not exists t_mc_tenant (
    fid varchar(64) primary key
);
create table if not exists t_mc_account (
    faccountid varchar(64) primary key,
    ftenantid varchar(64) not null references t_mc_tenant (fid),
    feid varchar(64),
    fdocdomain varchar(255),
    fisdefault boolean not null default false
);
create table if not exists t_mc_dbinstance (
    fid serial primary key,
    faccountid varchar(64) not null references t_mc_account (faccountid),
    froutekey varchar(64) not null,
    fdbtype varchar(32) not null,
    fdbip varchar(255) not null,
    fdbport varchar(8) not null,
    fdbinstance varchar(64) not null,
    fdbschema varchar(64),
    fdbuser varchar(64) not null,
    fdbpassword varchar(64) not null,
    freadonly boolean not null default false,
    floadfactor int not null default 0
);

-- The metadata of the PK temp tables, in each database that holds them.
create table if not exists t_pktemptable_meta (
    fname varchar(64) primary key,
    fcreatetime timestamp not null
);

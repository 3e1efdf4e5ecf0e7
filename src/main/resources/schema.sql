create table if not exists name_map (
  name text primary key,
  physical_url text not null
);

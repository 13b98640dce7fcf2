CREATE TABLE IF NOT EXISTS stateful_sail_cache (
  cache_key VARCHAR(255) NOT NULL PRIMARY KEY,
  serialized_entry BLOB,
  updated_ts BIGINT NOT NULL
);

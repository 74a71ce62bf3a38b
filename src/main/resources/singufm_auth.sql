CREATE TABLE auth_tab(auth_id TEXT PRIMARY KEY, user_token_id TEXT, refresh_hash TEXT);

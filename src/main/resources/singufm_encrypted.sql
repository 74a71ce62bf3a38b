CREATE TABLE nearable_tab(nearable_type_id TEXT, nearable TEXT);
CREATE TABLE setting_tab(setting_id TEXT, value TEXT);
CREATE TABLE nearable_log_tab(nearable_log_id INTEGER PRIMARY KEY AUTOINCREMENT, nearable_id INTEGER, battery_level INTEGER, connection_time TEXT DEFAULT CURRENT_TIMESTAMP);

-- The table of DatabaseConfiguration: one row per configuration object, its key and its
-- properties as name=value;name=value.
CREATE TABLE CONFIGURATION (
	CONFIG_KEY VARCHAR(255) NOT NULL,
	CONFIG_VALUE VARCHAR(32000)
);

-- Tables that the Remote server reads and writes, and the account that Remote.start() uses.
CREATE DATABASE IF NOT EXISTS beldelia;
CREATE USER IF NOT EXISTS 'beldelia'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
CREATE USER IF NOT EXISTS 'beldelia'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL PRIVILEGES ON beldelia.* TO 'beldelia'@'localhost';
GRANT ALL PRIVILEGES ON beldelia.* TO 'beldelia'@'127.0.0.1';
USE beldelia;

CREATE TABLE IF NOT EXISTS sr_users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    companyid INT NOT NULL DEFAULT 0,
    email VARCHAR(255) NOT NULL DEFAULT '',
    registration BIGINT NOT NULL DEFAULT 0,
    lastlogin BIGINT NOT NULL DEFAULT 0,
    language VARCHAR(8) NOT NULL DEFAULT 'en',
    type VARCHAR(16) NOT NULL DEFAULT 'user',
    name VARCHAR(255) NOT NULL DEFAULT '',
    username VARCHAR(255) NOT NULL,
    token VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
    removed TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sr_company (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userid INT NOT NULL DEFAULT 0,
    type VARCHAR(16) NOT NULL DEFAULT '',
    name VARCHAR(255) NOT NULL,
    apikey VARCHAR(255) COLLATE utf8mb4_bin NULL DEFAULT NULL,
    hwkey VARCHAR(255) COLLATE utf8mb4_bin NULL DEFAULT NULL,
    watch TINYINT NOT NULL DEFAULT 1,
    removed TINYINT NOT NULL DEFAULT 0,
    ignoreconnectionalert TINYINT NOT NULL DEFAULT 0,
    appver VARCHAR(32) NOT NULL DEFAULT '',
    starttime BIGINT NOT NULL DEFAULT 0,
    lastActivityTime BIGINT NOT NULL DEFAULT 0,
    activealerts INT NOT NULL DEFAULT 0,
    unknown INT NOT NULL DEFAULT 0,
    info INT NOT NULL DEFAULT 0,
    warning INT NOT NULL DEFAULT 0,
    critical INT NOT NULL DEFAULT 0,
    fatal INT NOT NULL DEFAULT 0,
    cpu INT NOT NULL DEFAULT 0,
    memory INT NOT NULL DEFAULT 0,
    heap INT NOT NULL DEFAULT 0,
    licenseremainingseconds BIGINT NOT NULL DEFAULT 0,
    heaperrorinformed BIGINT NOT NULL DEFAULT 0,
    connectionlostinformed BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sr_api_ops (
    op VARCHAR(64) PRIMARY KEY
);

-- Tables and columns that the SQL realm reads (sql-realm, sql-authentication-manager,
-- sql-authorization-manager). Runs unchanged on PostgreSQL (POSTGRES) and MariaDB/MySQL (MYSQL).
-- Ids are given by the inserting side. password and password_salt hold Base64, algorithm is one of
-- PLAIN, MD5, SHA512, PKCS5S2, BCRYPT (for PLAIN the salt is '' and the iterations are 0).

-- MQTT clients
CREATE TABLE users (
    id INTEGER NOT NULL PRIMARY KEY,
    username VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255) NOT NULL,
    password_salt VARCHAR(255) NOT NULL,
    password_iterations INTEGER NOT NULL,
    algorithm VARCHAR(16) NOT NULL
);

CREATE TABLE roles (
    id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE user_roles (
    user_id INTEGER NOT NULL,
    role_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, role_id),
    FOREIGN KEY (user_id) REFERENCES users (id),
    FOREIGN KEY (role_id) REFERENCES roles (id)
);

-- topic may hold ${variable} placeholders, shared_group may be NULL
CREATE TABLE permissions (
    id INTEGER NOT NULL PRIMARY KEY,
    topic TEXT NOT NULL,
    publish_allowed BOOLEAN NOT NULL,
    subscribe_allowed BOOLEAN NOT NULL,
    qos_0_allowed BOOLEAN NOT NULL,
    qos_1_allowed BOOLEAN NOT NULL,
    qos_2_allowed BOOLEAN NOT NULL,
    retained_msgs_allowed BOOLEAN NOT NULL,
    shared_sub_allowed BOOLEAN NOT NULL,
    shared_group VARCHAR(255)
);

CREATE TABLE role_permissions (
    role INTEGER NOT NULL,
    permission INTEGER NOT NULL,
    PRIMARY KEY (role, permission),
    FOREIGN KEY (role) REFERENCES roles (id),
    FOREIGN KEY (permission) REFERENCES permissions (id)
);

CREATE TABLE user_permissions (
    user_id INTEGER NOT NULL,
    permission INTEGER NOT NULL,
    PRIMARY KEY (user_id, permission),
    FOREIGN KEY (user_id) REFERENCES users (id),
    FOREIGN KEY (permission) REFERENCES permissions (id)
);

-- Control Center logins
CREATE TABLE cc_users (
    id INTEGER NOT NULL PRIMARY KEY,
    username VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255) NOT NULL,
    password_salt VARCHAR(255) NOT NULL,
    password_iterations INTEGER NOT NULL,
    algorithm VARCHAR(16) NOT NULL
);

CREATE TABLE cc_roles (
    id INTEGER NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE cc_user_roles (
    user_id INTEGER NOT NULL,
    role_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, role_id),
    FOREIGN KEY (user_id) REFERENCES cc_users (id),
    FOREIGN KEY (role_id) REFERENCES cc_roles (id)
);

CREATE TABLE cc_permissions (
    id INTEGER NOT NULL PRIMARY KEY,
    permission_string VARCHAR(255) NOT NULL
);

CREATE TABLE cc_role_permissions (
    role INTEGER NOT NULL,
    permission INTEGER NOT NULL,
    PRIMARY KEY (role, permission),
    FOREIGN KEY (role) REFERENCES cc_roles (id),
    FOREIGN KEY (permission) REFERENCES cc_permissions (id)
);

CREATE TABLE cc_user_permissions (
    user_id INTEGER NOT NULL,
    permission INTEGER NOT NULL,
    PRIMARY KEY (user_id, permission),
    FOREIGN KEY (user_id) REFERENCES cc_users (id),
    FOREIGN KEY (permission) REFERENCES cc_permissions (id)
);

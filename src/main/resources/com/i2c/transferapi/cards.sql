-- The card database: the tables that TransferAPI and the stored procedures use.

CREATE TABLE iso_switches (
    switch_id VARCHAR(10) NOT NULL PRIMARY KEY,
    description VARCHAR(60),
    bat_trans_allowed CHAR(1) NOT NULL
);

CREATE TABLE switch_resp_codes (
    switch_id VARCHAR(10) NOT NULL,
    switch_resp_code VARCHAR(4) NOT NULL,
    resp_code VARCHAR(4),
    switch_resp_desc VARCHAR(100),
    PRIMARY KEY (switch_id, switch_resp_code)
);

CREATE TABLE card_programs (
    card_prg_id INTEGER NOT NULL PRIMARY KEY,
    description VARCHAR(60),
    switch_id VARCHAR(10) NOT NULL
);

-- The services a card program offers, with their fee
CREATE TABLE card_program1s (
    card_prg_id INTEGER NOT NULL,
    service_id VARCHAR(16) NOT NULL,
    fee DECIMAL(12,2) NOT NULL,
    PRIMARY KEY (card_prg_id, service_id)
);

CREATE TABLE cards (
    card_no VARCHAR(19) NOT NULL PRIMARY KEY,
    card_prg_id INTEGER NOT NULL,
    user_id VARCHAR(32),
    is_active CHAR(1) NOT NULL
);

CREATE TABLE card_funds (
    card_no VARCHAR(19) NOT NULL PRIMARY KEY,
    card_balance DECIMAL(12,2) NOT NULL
);

CREATE TABLE card_accounts (
    card_no VARCHAR(19) NOT NULL PRIMARY KEY,
    account_number VARCHAR(20) NOT NULL
);

-- Bank accounts registered on a card for ACH transfers
CREATE TABLE card_ach_accounts (
    card_no VARCHAR(19) NOT NULL,
    account_no VARCHAR(20) NOT NULL,
    status CHAR(1),
    ach_type INTEGER,
    account_type VARCHAR(10),
    routing_no VARCHAR(12),
    account_title VARCHAR(60),
    bank_name VARCHAR(60),
    PRIMARY KEY (card_no, account_no)
);

-- status_id: S scheduled, C completed, F failed
CREATE TABLE transfer_reqs (
    trans_id SERIAL NOT NULL PRIMARY KEY,
    user_id VARCHAR(32),
    device_type VARCHAR(4),
    card_no_from VARCHAR(19),
    card_no_to VARCHAR(19),
    is_same_owner CHAR(1),
    transfer_time DATE,
    transfer_date DATE,
    amount DECIMAL(12,2),
    status_id CHAR(1),
    is_recurring CHAR(1),
    continue_on_fail CHAR(1),
    nretries_done INTEGER,
    max_retries INTEGER,
    comments VARCHAR(255)
);

-- ach_type: 1 deposit, 2 withdrawal; status_id: S scheduled, P sent to the bank, C settled, R returned, F failed
CREATE TABLE transfer_achs (
    trans_id SERIAL NOT NULL PRIMARY KEY,
    user_id VARCHAR(32),
    device_type VARCHAR(4),
    ach_type INTEGER,
    card_no VARCHAR(19),
    account_title VARCHAR(60),
    account_no VARCHAR(20),
    account_type VARCHAR(10),
    bank_name VARCHAR(60),
    amount DECIMAL(12,2),
    routing_no VARCHAR(12),
    status_id CHAR(1),
    is_recurring CHAR(1),
    continue_on_fail CHAR(1),
    nretries_done INTEGER,
    max_retries INTEGER,
    comments VARCHAR(255),
    transfer_date DATE,
    funds_batch_no INTEGER,
    sr_no INTEGER,
    dr_trace_audit_no INTEGER
);

-- Funds-load batches, each from an employer's card
CREATE TABLE funds_load_batchs (
    funds_batch_no INTEGER NOT NULL PRIMARY KEY,
    card_no VARCHAR(19) NOT NULL
);

CREATE TABLE trans_requests (
    trace_audit_no INTEGER NOT NULL PRIMARY KEY,
    iso_serial_no INTEGER
);

CREATE TABLE iso_finance_msgs (
    i_serial_no INTEGER NOT NULL PRIMARY KEY,
    device_type VARCHAR(4)
);

CREATE TABLE ws_req_logs (
    i_serial_no INTEGER NOT NULL PRIMARY KEY,
    apply_fee CHAR(1)
);

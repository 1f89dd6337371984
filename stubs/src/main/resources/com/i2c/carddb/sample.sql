-- STAND-IN sample data for the card database stand-in (CardDbDriver), loaded into every new database.
-- Switch 01 moves money in the database (OLTP); switch 02 is a batch switch: its cards' money moves at Solspark.
INSERT INTO iso_switches (switch_id, description, bat_trans_allowed) VALUES ('01', 'OLTP', 'N'), ('02', 'Solspark', 'Y');

INSERT INTO switch_resp_codes (switch_id, switch_resp_code, resp_code, switch_resp_desc) VALUES
    ('01', '00', '00', 'Approved'), ('01', '14', '14', 'Invalid card number'), ('01', '51', '51', 'Insufficient funds'),
    ('02', '00', '00', 'Approved'), ('02', '14', '14', 'Invalid card number'), ('02', '51', '51', 'Insufficient funds');

INSERT INTO card_programs (card_prg_id, description, switch_id) VALUES (100, 'OLTP prepaid', '01'), (200, 'Solspark prepaid', '02');

INSERT INTO card_program1s (card_prg_id, service_id, fee) VALUES
    (100, 'CTC', 1.00), (100, 'ACH_USE', 2.00), (100, 'ACH_WITHD', 1.50), (100, 'WEB_WITHD', 0.00), (100, 'WEB_DEP', 0.00),
    (100, 'ACH_NSF', 25.00), (100, 'ACH_BOUNCE', 10.00), (100, 'BILLPAY', 0.75),
    (200, 'CTC', 1.00), (200, 'ACH_USE', 2.00), (200, 'ACH_WITHD', 1.50), (200, 'WEB_WITHD', 0.00), (200, 'WEB_DEP', 0.00),
    (200, 'ACH_NSF', 25.00), (200, 'ACH_BOUNCE', 10.00), (200, 'BILLPAY', 0.75);

INSERT INTO cards (card_no, card_prg_id, user_id, is_active) VALUES
    ('4000000000000001', 100, 'alice', 'Y'), ('4000000000000002', 100, 'bob', 'Y'), ('4000000000000003', 100, 'carol', 'N'),
    ('5000000000000001', 200, 'dave', 'Y'), ('5000000000000002', 200, 'erin', 'Y'), ('5000000000000003', 200, 'frank', 'N'),
    ('5000000000000009', 200, 'employer', 'Y');

INSERT INTO card_funds (card_no, card_balance) VALUES
    ('4000000000000001', 500.00), ('4000000000000002', 100.00), ('4000000000000003', 0.00),
    ('5000000000000001', 300.00), ('5000000000000002', 50.00), ('5000000000000003', 0.00), ('5000000000000009', 1000.00);

INSERT INTO card_accounts (card_no, account_number) VALUES
    ('4000000000000001', '1000001'), ('4000000000000002', '1000002'), ('4000000000000003', '1000003'),
    ('5000000000000001', '2000001'), ('5000000000000002', '2000002'), ('5000000000000003', '2000003'), ('5000000000000009', '2000009');

INSERT INTO card_ach_accounts (card_no, account_no, status, ach_type, account_type, routing_no, account_title, bank_name) VALUES
    ('4000000000000001', '987654321', 'A', 1, 'CHECKING', '021000021', 'Alice Smith', 'First Bank');

-- The pending card-to-card request that main() carries out
INSERT INTO transfer_reqs (trans_id, user_id, device_type, card_no_from, card_no_to, is_same_owner, transfer_time, transfer_date,
    amount, status_id, is_recurring, continue_on_fail, nretries_done, max_retries, comments)
    VALUES (4884, 'dave', 'W', '5000000000000001', '5000000000000002', 'N', CURRENT_DATE, CURRENT_DATE,
    25.00, 'S', 'N', 'N', 0, 2, 'Rent share');

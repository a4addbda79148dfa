-- Back office (ARM) stand-in, area "shift" (helper T): shift cycles of shop 1001 handed over in the
-- last days (submitted, rejected, approved on a second machine) with their amounts and the pays of
-- the submitted one, the offline POS machines of the shop, and the local storage table of the
-- front end (syn_table_config, kept by the POS only). Only a cycle of ten days ago is pending, so
-- the first sale of a day opens a new one on the POS.

INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel, file_name, del_flag) VALUES
('T001', 'POSBASE', 'pos_local_storage', '*', 'CREATE TABLE IF NOT EXISTS POS_LOCAL_STORAGE(ITEM_KEY VARCHAR(200) NOT NULL PRIMARY KEY,ITEM_VALUE VARCHAR);', 'shift', 500, '1=0', '前台本地缓存', 'db', NULL, '0');

INSERT INTO sys_office_mpos (id, office_id, mpos_code, mpos_name, del_flag) VALUES
('MP01', '1001', 'M01', '银联POS一号', '0'),
('MP02', '1001', 'M02', '银联POS二号', '0');

-- SC1001010001 submitted yesterday (待审核), SC1001010002 rejected two days ago (审核驳回),
-- SC1001090001 of another machine approved yesterday (审核通过), SC1001010003 opened ten days ago
-- and never submitted (待提交; older than the week of cycles a new local database takes).
INSERT INTO goods_sales_shiftcycle (id, salesdepart_id, cashier_id, machine_id, begin_time, end_time, submit_time, is_tax, status, bank_id, img_info, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('SC1001010001', '1001', '2001', '100101', CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, '', '1', 'B01', NULL, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, NULL, '0'),
('SC1001010002', '1001', '2001', '100101', CURDATE() - INTERVAL 2 DAY + INTERVAL 9 HOUR, CURDATE() - INTERVAL 2 DAY + INTERVAL 18 HOUR, CURDATE() - INTERVAL 2 DAY + INTERVAL 18 HOUR, '', '3', 'B01', 'cycle/100101/SC1001010002_1.jpg;', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 9 HOUR, '1', CURDATE() - INTERVAL 1 DAY + INTERVAL 8 HOUR, '现金少交', '0'),
('SC1001090001', '1001', '2002', '100109', CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, '', '2', 'B01', NULL, '2002', CURDATE() - INTERVAL 1 DAY + INTERVAL 9 HOUR, '1', CURDATE() - INTERVAL 1 DAY + INTERVAL 20 HOUR, NULL, '0'),
('SC1001010003', '1001', '2001', '100101', CURDATE() - INTERVAL 10 DAY + INTERVAL 9 HOUR, NULL, NULL, '', '0', NULL, NULL, '2001', CURDATE() - INTERVAL 10 DAY + INTERVAL 9 HOUR, '2001', CURDATE() - INTERVAL 10 DAY + INTERVAL 9 HOUR, NULL, '0');

INSERT INTO goods_sales_shiftcycle_detail (id, cycle_id, pay_type, pay_money, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('SCD001', 'SC1001010001', 'cash', 120000, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, NULL, NULL, NULL, '0'),
('SCD002', 'SC1001010001', 'bank', 45000, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 18 HOUR, NULL, NULL, NULL, '0'),
('SCD003', 'SC1001010002', 'cash', 50000, '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 18 HOUR, NULL, NULL, NULL, '0');

INSERT INTO goods_sales_shiftcycle_pay_detail (id, shift_detail_id, pay_type, payobject_code, machine_id, pay_money) VALUES
('SCP001', 'SCD002', 'bank', 'M01', '100101', 30000),
('SCP002', 'SCD002', 'bank', 'M02', '100101', 15000);

-- The pays of SC1001010001: two sales, one of them paid in cash and by bank card, and a refund.
INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_way, pay_status, pay_money, pay_date, cashier, info1, cycle_id, company_id, salesdepart_id, machine_id, create_by, create_date, del_flag) VALUES
('SHIFTP001', 'SHIFTS001', 'SHIFTS001', 'cash', '1', 100000, CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, '2001', 'sales', 'SC1001010001', '1', '1001', '100101', '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, '0'),
('SHIFTP002', 'SHIFTS001', 'SHIFTS001', 'bank', '1', 45000, CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, '2001', 'sales', 'SC1001010001', '1', '1001', '100101', '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 10 HOUR, '0'),
('SHIFTP003', 'SHIFTS002', 'SHIFTS002', 'cash', '1', 30000, CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '2001', 'sales', 'SC1001010001', '1', '1001', '100101', '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '0'),
('SHIFTP004', 'SHIFTS003', 'SHIFTS003', 'cash', '1', -10000, CURDATE() - INTERVAL 1 DAY + INTERVAL 15 HOUR, '2001', 'refund', 'SC1001010001', '1', '1001', '100101', '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 15 HOUR, '0');

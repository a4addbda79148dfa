-- Back office (ARM) stand-in, area "refunds": six paid sales of shop 1001 made
-- yesterday to refund, exchange or swap goods of; an exchange of the first made this morning on the
-- terminal 100101 whose online pay is still open, with the points booked for it; an exchange order of
-- the second; the cash back the super member M002 got for the second sale and the rebate account it
-- is taken back from; goods of the same brand, kind and price as G001 and G002 to swap them for; the
-- pay ways an exchange is settled with; the credit of shop 1001, a tag of G001 and the local table of
-- the goods tags. Money in cents.

-- RFS0001: M001 bought 2 G001 at 2.00 and 1 G002 at 5.00, paid 9.00 cash.
-- RFS0002: the super member M002 (grade SG1, instance SI0001) bought 2 G001 at 2.00, paid 4.00 cash, and
-- got 0.40 cash back (0.20 a unit); its rebate account holds 0.30.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, super_member_id, ex_field7, cashier_id, machine_id,
	due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, sales_channel_id, pay_status, company_id,
	create_by, create_date, update_by, update_date, del_flag) VALUES
('RFS0001', 'RFS0001', NOW() - INTERVAL 1 DAY, '1001', '1', 'M001', NULL, NULL, '2001', '100101', 900, 900, 0, 900, 0, 0, '1', 'OK', 'POS', '1', '1',
	'2001', NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFS0002', 'RFS0002', NOW() - INTERVAL 1 DAY, '1001', '1', 'M002', 'SG1', 'SI0001', '2001', '100101', 400, 400, 0, 400, 0, 0, '1', 'OK', 'POS', '1', '1',
	'2001', NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');

INSERT INTO goods_sales_detail (id, sales_no, sales_id, goods_id, bar_code, goods_code, goods_name, brand_id, kind_id, sales_price, pay_price,
	deal_price, sales_number, sales_return_no, sales_status, unit, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFD0101', 'RFS0001', 'RFS0001', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 2, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0102', 'RFS0001', 'RFS0001', 'G002', '6900000000024', '100002', '全麦面包', 'B02', 'K02', 550, 500, 500, 1, 0, '1', '袋', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0201', 'RFS0002', 'RFS0002', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 2, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');

INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_name, pay_way, pay_status, pay_money, pay_date, cashier, member_id, info1, company_id,
	salesdepart_id, machine_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFP0101', 'RFS0001', 'RFS0001', '现金', 'cash', '1', 900, NOW() - INTERVAL 1 DAY, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFP0201', 'RFS0002', 'RFS0002', '现金', 'cash', '1', 400, NOW() - INTERVAL 1 DAY, '2001', 'M002', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');

-- RFS0003 to RFS0006, to exchange or swap goods of: M001 bought 1 G001 at 2.00 and 1 G002 at 5.00 in each, paid 7.00
-- cash.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, machine_id, due_pay, real_pay, discount,
	received_money, return_change, gains_loss, sales_status, sales_flag, sales_channel_id, pay_status, company_id, create_by, create_date,
	update_by, update_date, del_flag) VALUES
('RFS0003', 'RFS0003', NOW() - INTERVAL 1 DAY, '1001', '1', 'M001', '2001', '100101', 700, 700, 0, 700, 0, 0, '1', 'OK', 'POS', '1', '1', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFS0004', 'RFS0004', NOW() - INTERVAL 1 DAY, '1001', '1', 'M001', '2001', '100101', 700, 700, 0, 700, 0, 0, '1', 'OK', 'POS', '1', '1', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFS0005', 'RFS0005', NOW() - INTERVAL 1 DAY, '1001', '1', 'M001', '2001', '100101', 700, 700, 0, 700, 0, 0, '1', 'OK', 'POS', '1', '1', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFS0006', 'RFS0006', NOW() - INTERVAL 1 DAY, '1001', '1', 'M001', '2001', '100101', 700, 700, 0, 700, 0, 0, '1', 'OK', 'POS', '1', '1', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');
INSERT INTO goods_sales_detail (id, sales_no, sales_id, goods_id, bar_code, goods_code, goods_name, brand_id, kind_id, sales_price, pay_price,
	deal_price, sales_number, sales_return_no, sales_status, unit, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFD0501', 'RFS0003', 'RFS0003', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 1, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0502', 'RFS0003', 'RFS0003', 'G002', '6900000000024', '100002', '全麦面包', 'B02', 'K02', 500, 500, 500, 1, 0, '1', '袋', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0601', 'RFS0004', 'RFS0004', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 1, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0602', 'RFS0004', 'RFS0004', 'G002', '6900000000024', '100002', '全麦面包', 'B02', 'K02', 500, 500, 500, 1, 0, '1', '袋', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0701', 'RFS0005', 'RFS0005', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 1, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0702', 'RFS0005', 'RFS0005', 'G002', '6900000000024', '100002', '全麦面包', 'B02', 'K02', 500, 500, 500, 1, 0, '1', '袋', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0801', 'RFS0006', 'RFS0006', 'G001', '6900000000017', '100001', '矿泉水', 'B01', 'K01', 200, 200, 200, 1, 0, '1', '瓶', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFD0802', 'RFS0006', 'RFS0006', 'G002', '6900000000024', '100002', '全麦面包', 'B02', 'K02', 500, 500, 500, 1, 0, '1', '袋', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');
INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_name, pay_way, pay_status, pay_money, pay_date, cashier, member_id, info1, company_id,
	salesdepart_id, machine_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFP0501', 'RFS0003', 'RFS0003', '现金', 'cash', '1', 700, NOW() - INTERVAL 1 DAY, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFP0601', 'RFS0004', 'RFS0004', '现金', 'cash', '1', 700, NOW() - INTERVAL 1 DAY, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFP0701', 'RFS0005', 'RFS0005', '现金', 'cash', '1', 700, NOW() - INTERVAL 1 DAY, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0'),
('RFP0801', 'RFS0006', 'RFS0006', '现金', 'cash', '1', 700, NOW() - INTERVAL 1 DAY, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	NOW() - INTERVAL 1 DAY, '2001', NOW() - INTERVAL 1 DAY, '0');

-- An exchange of RFS0001 made on the terminal 100101 this morning, waiting for its online pay: the refund
-- RFR0001 of 1 G001 (2.00) and the new sale RFN0001 of 1 G002 (5.00), 2.00 paid by the exchange credit and
-- 3.00 to pay by wxpay; the points the back office booked for both.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, ori_sales_no, cashier_id, machine_id, due_pay,
	real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, sales_channel_id, pay_status, whole_refund,
	ex_field5, company_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFR0001', 'RFR0001', CURDATE() + INTERVAL 9 HOUR, '1001', '2', 'M001', 'RFS0001', '2001', '100101', -200, -200, 0, -200, 0, 0, '0', 'INITAL',
	'POS', '0', '2', 'EXCHANGE', '1', '2001', CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0'),
('RFN0001', 'RFN0001', CURDATE() + INTERVAL 9 HOUR, '1001', '1', 'M001', NULL, '2001', '100101', 500, 500, 0, 500, 0, 0, '0', 'INITAL',
	'POS', '0', NULL, 'EXCHANGE', '1', '2001', CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0');
INSERT INTO goods_sales_detail (id, sales_no, sales_id, ori_sales_no, ori_detail_id, goods_id, bar_code, sales_price, pay_price, deal_price,
	sales_number, sales_return_no, sales_status, ex_field4, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFD0301', 'RFR0001', 'RFR0001', 'RFS0001', 'RFD0101', 'G001', '6900000000017', 200, 200, 200, -1, 1, '0', '-20000', '2001',
	CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0'),
('RFD0401', 'RFN0001', 'RFN0001', NULL, NULL, 'G002', '6900000000024', 550, 500, 500, 1, 0, '0', '50000', '2001',
	CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0');
INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_way, pay_status, pay_money, pay_date, cashier, member_id, info1, company_id,
	salesdepart_id, machine_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFP0301', 'RFR0001', 'RFR0001', 'exchange_pay', '0', 200, CURDATE() + INTERVAL 9 HOUR, '2001', 'M001', 'refund', '1', '1001', '100101', '2001',
	CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0'),
('RFP0401', 'RFN0001', 'RFN0001', 'exchange_pay', '0', 200, CURDATE() + INTERVAL 9 HOUR, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0'),
('RFP0402', 'RFN0001', 'RFN0001', 'wxpay', '0', 300, CURDATE() + INTERVAL 9 HOUR, '2001', 'M001', 'sales', '1', '1001', '100101', '2001',
	CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '0');
INSERT INTO goods_sales_refund_exchange (id, exchange_no, exchange_type, original_sales_id, ori_sales_no, refund_sales_id, goods_sales_id,
	machine_id, sales_channel_id, company_id, ori_shop_id, exchange_shop_id, member_id, refund_amount, refund_number, sales_amount, sales_number,
	exchange_difference, exchange_status, cashier_id, exchange_date, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('RFE0001', 'RFE0001', NULL, 'RFS0001', 'RFS0001', 'RFR0001', 'RFN0001', '100101', 'POS', '1', '1001', '1001', 'M001', 200, 1, 500, 1, 300,
	'0', '2001', CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '2001', CURDATE() + INTERVAL 9 HOUR, '换货', '0');
INSERT INTO ms_loyalty_point_record (id, member_id, number, opr, info, office_id, bill_id, bill_type, add_total_number, balance, create_by,
	create_date, remarks, del_flag) VALUES
('RFLP01', 'M001', -2.00, 'refund', '退货扣减积分', '1001', 'RFR0001', 'refund', -2.00, 998.00, '2001', CURDATE() + INTERVAL 9 HOUR, '1000.00', '0'),
('RFLP02', 'M001', 5.00, 'sales', '消费积分', '1001', 'RFN0001', 'sales', 5.00, 1003.00, '2001', CURDATE() + INTERVAL 9 HOUR, '998.00', '0');

-- An exchange order of RFS0002: 1 G001 swapped for the soda GRF01.
INSERT INTO goods_sales_exchange (id, exchage_no, sales_type, sales_no, shop_id, total_amount, ex_num, depart_id, machine_id, guid_id, casher_id,
	member_id, status, super_member_entity_id, super_member_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('RFX0001', 'RFX0001', '5', 'RFS0002', '1001', 200, '1', '1001', '100101', '2002', '2001', 'M002', '1', 'SI0001', 'SG1', '2001',
	CURDATE() + INTERVAL 10 HOUR, '2001', CURDATE() + INTERVAL 10 HOUR, '0');
INSERT INTO goods_sales_exchange_detail (id, exchange_id, sales_id, sales_detail_id, new_goods_id, old_goods_id, exchange_date, exchange_depart_id,
	ex_num, machine_id, guid_id, casher_id, member_id, deal_price, sales_price, type, create_date, update_date, del_flag) VALUES
('RFX0001-0', 'RFX0001', 'RFS0002', 'RFD0201', 'GRF01', 'G001', CURDATE() + INTERVAL 10 HOUR, '1001', 1, '100101', '2002', '2001', 'M002', 200,
	200, 'pick', CURDATE() + INTERVAL 10 HOUR, CURDATE() + INTERVAL 10 HOUR, '0');

INSERT INTO goods_cash_back (id, sales_id, ori_sales_id, sales_type, member_id, instance_id, total_rebate_amount, create_date, del_flag) VALUES
('RFCB01', 'RFS0002', NULL, '1', 'M002', 'SI0001', 40, NOW() - INTERVAL 1 DAY, '0');
INSERT INTO goods_cash_back_detail (id, cash_back_id, sales_id, detail_id, goods_id, sales_number, deal_price, rebate_amount, del_flag) VALUES
('RFCBD01', 'RFCB01', 'RFS0002', 'RFD0201', 'G001', 2, 200, 40, '0');
INSERT INTO ms_acct_book_def (id, name, member_id, acct_id, acct_config_id, card_no, office_id, rechargel_amount, gift_amount, balance,
	gift_balance, status, create_by, create_date, del_flag) VALUES
('RFAB01', '返利账户', 'M002', '2', NULL, 'RF0001', '1001', 30, 0, 30, 0, '1', '1', '2024-01-01 09:00:00', '0');

-- Goods of the brand, kind and price of G001 and of G002, in stock in shop 1001, to swap them for.
INSERT INTO goods_base (id, code, name, bar_code, kind_id, brand_id, purchase_price, sales_price, member_price, min_price, status, unit,
	main_way, manage_mode, create_by, create_date, del_flag) VALUES
('GRF01', '100901', '苏打水', '6900000009011', 'K01', 'B01', 120, 200, 180, 150, '1', '瓶', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GRF02', '100902', '黑麦面包', '6900000009028', 'K02', 'B02', 300, 550, 500, 400, '1', '袋', '1', '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_detail (id, code, goods_id, name, bar_code, stock_unit, manage_mode, main_way, status, create_by, create_date, del_flag) VALUES
('GRF01', '100901', 'GRF01', '苏打水', '6900000009011', '瓶', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GRF02', '100902', 'GRF02', '黑麦面包', '6900000009028', '袋', '1', '1', '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_inv_ctrl (id, office_id, goods_id, quantity, check_salesid, update_date, policy_level, checked, manage_mode, del_flag) VALUES
('IRF01', '1001', 'GRF01', 30, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0'),
('IRF02', '1001', 'GRF02', 20, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0');

-- The exchange credit of an exchange is a pay way of its own (offline); wxpay is paid online.
INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by,
	create_date, del_flag) VALUES
('RFC01', '*', 'arm-shop.pay.type', 'exchange_pay', 'exchange_pay', '换货抵扣', 'string', '1', 'offline', NULL, '1', '2024-01-01 09:00:00', '0'),
('RFC02', '*', 'arm-shop.pay.type', 'wxpay', 'wxpay', '微信', 'string', '1', 'online', NULL, '1', '2024-01-01 09:00:00', '0');

-- The POS keeps the shops' point rules locally.
INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel,
	file_name, del_flag) VALUES
('RF01', 'ARM2POS', 'ms_shop_loyalty_rule_astrict', '*', 'CREATE TABLE IF NOT EXISTS MS_SHOP_LOYALTY_RULE_ASTRICT(ID VARCHAR(64) NOT NULL PRIMARY KEY,ENTITY_TYPE VARCHAR(64),ENTITY_VALUE VARCHAR(64),EX_FIELD1 VARCHAR(64),EX_FIELD2 VARCHAR(64),EX_FIELD3 VARCHAR(64),EX_FIELD4 VARCHAR(64),EX_FIELD5 VARCHAR(64),DEL_FLAG VARCHAR(64));',
	'refunds', 610, 'del_flag = ''0''', '门店积分限制', 'db', NULL, '0');

-- Shop 1001 may still sell 2000.00 on credit; G001 is tagged water.
INSERT INTO sys_office_credit (id, office_id, credit_limit, credit_balance, create_by, create_date, del_flag) VALUES
('RFOC01', '1001', 500000, 200000, '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_tag_rels (id, goods_id, tag_code, create_by, create_date, del_flag) VALUES
('RFT01', 'G001', 'water', '1', '2024-01-01 09:00:00', '0');
INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel,
	file_name, del_flag) VALUES
('RF02', 'ARM2POS', 'goods_tag_rels', '*', 'CREATE TABLE IF NOT EXISTS GOODS_TAG_RELS(ID VARCHAR(64) NOT NULL PRIMARY KEY,GOODS_ID VARCHAR(64),TAG_CODE VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,DEL_FLAG VARCHAR(64));',
	'refunds', 611, 'del_flag = ''0''', '商品标签', 'db', NULL, '0');

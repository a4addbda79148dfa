-- Back office (ARM) stand-in, area "members": members of shop 1001 with their balances and
-- points, member cards (礼金卡) sold and not yet sold, account books (储值卡) of one member, sales that
-- earned points to withdraw, super member grades with an effective instance and its periods, member
-- joint activities and member property checks. The POS keeps ms_member_def, ms_member_level,
-- point_ex_cfg and ms_card_recharge_log locally (syn_table_config rows below).

INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel, file_name, del_flag) VALUES
('M001', 'ARM2POS', 'ms_member_level', '*', 'CREATE TABLE IF NOT EXISTS MS_MEMBER_LEVEL(ID VARCHAR(64) NOT NULL PRIMARY KEY,NO VARCHAR(64),NAME VARCHAR(100),ALIAS VARCHAR(100),DISCOUNT DECIMAL(10,4),VALIDITY_PERIOD DECIMAL(10,2),LOYALTY_POINT_START DECIMAL(18,2),LOYALTY_MULTIPLE DECIMAL(10,4),AUTO_UPGRAD VARCHAR(10),RECOMMEND_REWARD_LIMIT INT,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR(255),DEL_FLAG CHAR(1));', 'members', 600, 'del_flag=''0''', '会员等级', 'db', NULL, '0'),
('M002', 'ARM2POS', 'ms_member_def', '*', 'CREATE TABLE IF NOT EXISTS MS_MEMBER_DEF(ID VARCHAR(64) NOT NULL PRIMARY KEY,NO VARCHAR(64),CARD_ID VARCHAR(64),LEVEL_ID VARCHAR(64),TYPE_ID VARCHAR(64),NAME VARCHAR(100),SEX VARCHAR(2),BIRTHDAY TIMESTAMP,MOBILE VARCHAR(32),COMPANY_ID VARCHAR(64),OFFICE_ID VARCHAR(64),SALESMAN_ID VARCHAR(64),STATUS VARCHAR(10),CHANNEL VARCHAR(64),BALANCE BIGINT,EXCHANGE_BALANCE BIGINT,TOTAL_RECHARGE_AMOUNT BIGINT,TOTAL_GIFT_AMOUNT BIGINT,TOTAL_CUMSUME_AMOUNT BIGINT,REMAIN_POINT_AMOUNT DECIMAL(18,2),TOTAL_POINT_AMOUNT DECIMAL(18,2),EX_FIELD12 VARCHAR(64),EX_FIELD13 VARCHAR(64),EX_FIELD14 VARCHAR(64),EX_FIELD15 VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR(255),DEL_FLAG CHAR(1));', 'members', 610, 'del_flag=''0''', '会员', 'db', NULL, '0'),
('M003', 'ARM2POS', 'point_ex_cfg', '*', 'CREATE TABLE IF NOT EXISTS POINT_EX_CFG(ID VARCHAR(64) NOT NULL PRIMARY KEY,ENTITY_TYPE VARCHAR(64),ENTITY_CLASS VARCHAR(64),ENTITY_ID VARCHAR(64),ENTITY_CODE VARCHAR(64),EXTERNAL_CODE VARCHAR(64),ENTITY_NAME VARCHAR(100),IS_ALLOW VARCHAR(2),STATUS VARCHAR(2),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR(255),DEL_FLAG CHAR(1));', 'members', 620, 'del_flag=''0''', '积分抵现配置', 'db', NULL, '0'),
('M004', 'POS2ARM', 'ms_card_recharge_log', '*', 'CREATE TABLE IF NOT EXISTS MS_CARD_RECHARGE_LOG(ID VARCHAR(64) NOT NULL PRIMARY KEY,MEMBER_ID VARCHAR(64),MEMBER_NO VARCHAR(64),OFFICE_ID VARCHAR(64),BEFORE_BALANCE BIGINT,RECHARGE_AMOUNT BIGINT,AFTER_BALANCE BIGINT,GIFT_AMOUNT BIGINT,OPER_TYPE VARCHAR(10),PAY_TYPE VARCHAR(64),PAY_SEQ VARCHAR(64),GUIDE_ID VARCHAR(64),CARD_ID VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,REMARKS VARCHAR(255),DEL_FLAG CHAR(1),STATUS VARCHAR(20),TYPE VARCHAR(20),UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,MACHINE_ID VARCHAR(64));', 'members', 630, 'create_date >= date_sub(curdate(), interval 7 day)', '礼金卡充值记录', 'db', NULL, '0');

-- Settings the member code reads: the recharge limit of a member card (whole units), the unpaid card
-- sales check, points paying the freight, the offline pay types they pay with; the points withdrawn
-- per unit of money.
INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by, create_date, del_flag) VALUES
('MC01', '*', 'arm-pos.properties', 'max.pay.recharge', '5000', '礼金卡单次最大充值金额', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('MC02', '*', 'arm-pos.properties', 'pos.card.sales.menu', 'true', '礼金卡销售单据', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('MC03', '*', 'arm-pos.properties', 'pos.memberpoint.pay', 'true', '积分抵现', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('MC04', '*', 'arm-shop.pay.type', 'cash', 'cash', '现金', 'string', '1', 'offOnline', NULL, '1', '2024-01-01 09:00:00', '0'),
('MC05', '*', 'arm-shop.pay.type', 'memberpay', 'memberpay', '会员卡', 'string', '1', 'offOnline', NULL, '1', '2024-01-01 09:00:00', '0'),
('MC06', '*', 'arm-shop.pay.type', 'card_pay', 'card_pay', '礼金卡', 'string', '1', 'offOnline', NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_param (id, item_key, item_name, item_value, item_big_value, create_by, create_date, del_flag) VALUES
('MP01', 'point.withdraw.exchange.ratio', '积分提现换算比例', '100', NULL, '1', '2024-01-01 09:00:00', '0');

-- Platform brands of the member joint activities: value the platform brand, type <brand type>_platform_brand.
INSERT INTO sys_dict (id, value, label, type, description, sort, usable, create_by, create_date, del_flag) VALUES
('MD01', 'FH', '飞鹤', 'feihe_platform_brand', '联合新客平台品牌', 10, '1', '1', '2024-01-01 09:00:00', '0'),
('MD02', 'MS', '美素', 'meisu_platform_brand', '联合新客平台品牌', 20, '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_member_level (id, no, name, alias, discount, loyalty_multiple, auto_upgrad, create_by, create_date, del_flag) VALUES
('L1', '01', '普通会员', '普卡', 1.0000, 1.0000, '1', '1', '2024-01-01 09:00:00', '0'),
('L2', '02', '金卡会员', '金卡', 0.9500, 1.5000, '1', '1', '2024-01-01 09:00:00', '0');

-- M001 has a balance, points and two account books; M002 is an effective super member (instance
-- SI0001 of grade SG1); M003 has nothing yet.
INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, salesman_id, status, balance, exchange_balance, total_recharge_amount, total_gift_amount, remain_point_amount, total_point_amount, ex_field12, ex_field13, ex_field14, create_by, create_date, del_flag) VALUES
('M001', 'M0001', 'VC0001', 'L1', '王会员', '2', '13900000001', '1', '1001', '2001', '1', 50000, 10000, 60000, 10000, 1000.00, 1500.00, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('M002', 'M0002', 'VC0002', 'L2', '刘会员', '1', '13900000002', '1', '1001', '2001', '1', 20000, 0, 20000, 0, 300.00, 300.00, 'SG1', 'effective', 'SI0001', '1', '2024-01-01 09:00:00', '0'),
('M003', 'M0003', 'VC0003', 'L1', '陈会员', '2', '13900000003', '1', '1001', NULL, '1', 0, 0, 0, 0, 0.00, 0.00, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_member_baby (id, member_id, baby_name, baby_birth, sex, create_by, create_date, del_flag) VALUES
('MB01', 'M001', '王小宝', DATE_FORMAT(CURDATE() - INTERVAL 2 YEAR, '%Y-%m-%d'), '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_company (id, name, logo, create_by, create_date, del_flag) VALUES
('1', '测试公司', 'https://img.example/logo-1.png', '1', '2024-01-01 09:00:00', '0');

INSERT INTO point_ex_cfg (id, entity_type, entity_class, entity_id, entity_name, is_allow, status, create_by, create_date, del_flag) VALUES
('PX01', 'SPECIAL', 'freight', 'freight', '积分抵运费', '1', '1', '1', '2024-01-01 09:00:00', '0');

-- Member cards: MC0001 of shop 1001 waits to be sold; MC0002 is sold with 100.00 on it; MC0003 of
-- shop 1002 is sold with 200.00; MC0004 of shop 1001, sold with 50.00, is the card on the card reader
-- stand-in (stubs/devices/mwrf32.c): its certificate holds the first 12 digits of its block 8.
INSERT INTO ms_card_def (id, card_no, card_cert, office_id, status, balance, par_balance, card_balance, create_by, create_date, del_flag) VALUES
('CD01', 'MC0001', 'CERT00000001', '1001', '20', 0, 0, 0, '1', '2024-01-01 09:00:00', '0'),
('CD02', 'MC0002', 'CERT00000002', '1001', '30', 10000, 10000, 10000, '1', '2024-01-01 09:00:00', '0'),
('CD03', 'MC0003', 'CERT00000003', '1002', '30', 20000, 20000, 20000, '1', '2024-01-01 09:00:00', '0'),
('CD04', 'MC0004', '100100000000', '1001', '30', 5000, 5000, 5000, '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_card_log (id, sales_no, card_id, card_no, office_id, machine_id, guide_id, before_balance, amount, after_balance, oper_type, gift_amount, pay_type, pay_seq, create_by, create_date, del_flag) VALUES
('CL01', 'CS0002', 'CD02', 'MC0002', '1001', '100101', '2001', 0, 10000, 10000, '7', 0, 'cash', 'CSP0002', '2001', CURDATE() - INTERVAL 3 DAY + INTERVAL 10 HOUR, '0'),
('CL02', 'SALE0009', 'CD02', 'MC0002', '1001', '100101', '2001', 12000, -2000, 10000, '3', 0, 'card_pay', 'CSP0009', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 10 HOUR, '0');

-- Card sales of shop 1001: CS0001 (MC0001, not paid yet) and CS0002 (MC0002, paid).
INSERT INTO ms_card_sales (id, salesdepart_id, machine_id, member_id, member_no, member_mobile, cashier_id, guide_id, real_pay, pay_status, sales_date, create_by, create_date, del_flag) VALUES
('CS0001', '1001', '100101', 'M001', 'M0001', '13900000001', '2001', '2001', 10000, '0', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '0'),
('CS0002', '1001', '100101', 'M001', 'M0001', '13900000001', '2001', '2001', 10000, '1', CURDATE() - INTERVAL 3 DAY + INTERVAL 10 HOUR, '2001', CURDATE() - INTERVAL 3 DAY + INTERVAL 10 HOUR, '0');

INSERT INTO ms_card_sales_detail (id, sales_id, ms_card_id, ms_card_no, price, create_by, create_date, del_flag) VALUES
('CSD01', 'CS0001', 'CD01', 'MC0001', 10000, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '0'),
('CSD02', 'CS0002', 'CD02', 'MC0002', 10000, '2001', CURDATE() - INTERVAL 3 DAY + INTERVAL 10 HOUR, '0');

-- Account books of M001: AB01 for goods G001 only (deal price), AB02 for every goods.
INSERT INTO ms_acct_book_config (id, code, name, type, entity_type, goods_list, use_price_mode, use_office_mode, office_ids, use_start_time, use_end_time, status, create_by, create_date, del_flag) VALUES
('AC01', 'AC01', '矿泉水储值卡', 'GOODS', 'DDL', 'G001', 'deal', '1', NULL, '2024-01-01 00:00:00', NULL, '1', '1', '2024-01-01 09:00:00', '0'),
('AC02', 'AC02', '全场储值卡', 'GOODS', 'GDL', NULL, 'deal', '2', '1001,1002', NULL, NULL, '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_acct_book_def (id, name, member_id, acct_id, acct_config_id, card_no, office_id, rechargel_amount, gift_amount, balance, gift_balance, status, create_by, create_date, del_flag) VALUES
('AB01', '矿泉水储值卡', 'M001', 'A0001', 'AC01', 'AB0001', '1001', 8000, 2000, 8000, 2000, '1', '1', '2024-01-01 09:00:00', '0'),
('AB02', '全场储值卡', 'M001', 'A0002', 'AC02', 'AB0002', '1001', 5000, 0, 5000, 0, '1', '1', '2024-01-01 09:00:00', '0');

-- Sales of M001 in shop 1001: SALE0001 paid 20.00 for ten G001 with AB01 and 5.50 for a G002 with AB02
-- (the account book pay details below); SALE0002 and SALE0003 earned 200 and 150 points.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, sales_status, sales_channel_id, pay_status, create_by, create_date, del_flag) VALUES
('SALE0001', 'SALE0001', CURDATE() - INTERVAL 2 DAY + INTERVAL 10 HOUR, '1001', '1', 'M001', '2001', '2001', '100101', 2550, 2550, '1', 'POS', '1', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 10 HOUR, '0'),
('SALE0002', 'SALE0002', CURDATE() - INTERVAL 2 DAY + INTERVAL 11 HOUR, '1001', '1', 'M001', '2001', '2001', '100101', 20000, 20000, '1', 'POS', '1', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 11 HOUR, '0'),
('SALE0003', 'SALE0003', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '1001', '1', 'M001', '2001', '2001', '100101', 15000, 15000, '1', 'POS', '1', '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '0');

INSERT INTO goods_sales_pay_detail (id, pay_id, sale_id, sale_no, goods_id, sales_number, pay_way, pay_status, pay_money, balance, gift_balance, info1, info2, cashier, salesdepart_id, machine_id, member_id, create_by, create_date, del_flag) VALUES
('PD0001', 'P0001', 'SALE0001', 'SALE0001', 'G001', 10, 'memberpay', '1', 2000, 1600, 400, 'AB01', 'SD0001', '2001', '1001', '100101', 'M001', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 10 HOUR, '0'),
('PD0002', 'P0002', 'SALE0001', 'SALE0001', 'G002', 1, 'memberpay', '1', 550, 550, 0, 'AB02', 'SD0002', '2001', '1001', '100101', 'M001', '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 10 HOUR, '0');

INSERT INTO ms_loyalty_point_record (id, member_id, number, opr, info, office_id, bill_id, bill_type, add_total_number, balance, create_by, create_date, del_flag) VALUES
('LP01', 'M001', 200.00, 'sales', '销售积分', '1001', 'SALE0002', 'sales', 200.00, 650.00, '2001', CURDATE() - INTERVAL 2 DAY + INTERVAL 11 HOUR, '0'),
('LP02', 'M001', 150.00, 'sales', '销售积分', '1001', 'SALE0003', 'sales', 150.00, 850.00, '2001', CURDATE() - INTERVAL 1 DAY + INTERVAL 11 HOUR, '0');

-- Super member grades: SG1 (30 days in periods of 10, special price 88.00 in shop 1001, renewable to
-- SG2 at 15.00), SG2 (one month, not renewable).
INSERT INTO ms_super_member_grade (id, grade_name, grade_price, consume_limit, out_limit_scale, active_mode, buy_channel, buy_start_date, buy_end_date, status, validate_unit, validate_count, account_mode, account_mode_step, is_come_on, is_break, description, account_day, member_level_id, sales_shop_ids, create_by, create_date, del_flag) VALUES
('SG1', '超级会员月享卡', 9900, 30000, 1.2000, 'immediately', 'pos', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'yes', 'day', 30, 'byday', 10, 'yes', 'no', '30天，每10天可享300元会员价', NULL, 'L2', NULL, '1', '2024-01-01 09:00:00', '0'),
('SG2', '超级会员月卡', 1990, 10000, NULL, 'immediately', 'pos', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'yes', 'month', 1, 'bymonth', 1, 'no', 'no', '一个月，可享100元会员价', NULL, 'L2', '1001', '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_super_member_grade_special (id, grade_id, office_id, grade_special_price, del_flag) VALUES
('SGS1', 'SG1', '1001', 8800, '0');

INSERT INTO ms_super_member_renew_config (id, ori_grade_id, grade_id, grade_price, office_ids, del_flag) VALUES
('SRC1', 'SG1', 'SG2', 1500, NULL, '0');

INSERT INTO ms_super_member_reward (id, entity_id, event, reward_type, reward_name, reward_value, del_flag) VALUES
('SR1', 'SG1', 'buy', 'ticket', '满100减10元券', '1000', '0'),
('SR2', 'SG1', 'renewal', 'ticket', '续费礼券', '500', '0'),
('SR3', 'SG2', 'shop', 'point', '门店双倍积分', '2', '0');

-- M002 bought SG1 five days ago: instance SI0001, effective, with three periods of 10 days.
INSERT INTO ms_super_member_instance (id, pay_sales_no, member_id, guide_id, price, pay_date, effective_date, invalidate_date, office_id, discount_money, ticket_money, sale_type, instance_status, super_grade_id, grade_name, grade_price, consume_limit, out_limit_scale, active_mode, buy_channel, buy_start_date, buy_end_date, validate_unit, validate_count, account_mode, account_mode_step, is_come_on, is_break, description, create_by, create_date, del_flag) VALUES
('SI0001', 'SI0001', 'M002', '2001', 8800, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, CURDATE() + INTERVAL 24 DAY + INTERVAL 86399 SECOND, '1001', 1100, 0, 'sale', 'effective', 'SG1', '超级会员月享卡', 9900, 30000, 1.2000, 'immediately', 'pos', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'day', 30, 'byday', 10, 'yes', 'no', '30天，每10天可享300元会员价', '2001', CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '0');

INSERT INTO ms_super_member_account_list (id, super_grade_id, buy_id, member_id, account_id, account_start_date, account_end_date, consume_limit, remainder_consume_limit, over_consume_limit, effective_date, create_by, create_date, del_flag) VALUES
('SA01', 'SG1', 'SI0001', 'M002', DATE_FORMAT(CURDATE() - INTERVAL 5 DAY, '%Y-%m-%d'), CURDATE() - INTERVAL 5 DAY, CURDATE() + INTERVAL 4 DAY + INTERVAL 86399 SECOND, 30000, 25000, 5000, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '2001', CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '0'),
('SA02', 'SG1', 'SI0001', 'M002', DATE_FORMAT(CURDATE() + INTERVAL 5 DAY, '%Y-%m-%d'), CURDATE() + INTERVAL 5 DAY, CURDATE() + INTERVAL 14 DAY + INTERVAL 86399 SECOND, 30000, 30000, 0, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '2001', CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '0'),
('SA03', 'SG1', 'SI0001', 'M002', DATE_FORMAT(CURDATE() + INTERVAL 15 DAY, '%Y-%m-%d'), CURDATE() + INTERVAL 15 DAY, CURDATE() + INTERVAL 24 DAY + INTERVAL 86399 SECOND, 30000, 30000, 0, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '2001', CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '0');

-- The purchase of SI0001 was paid 88.00 in cash.
INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_way, pay_status, pay_money, pay_date, cashier, info1, member_id, company_id, salesdepart_id, machine_id, create_by, create_date, del_flag) VALUES
('SIP0001', 'SI0001', 'SI0001', 'cash', '1', 8800, CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '2001', 'supermember', 'M002', '1', '1001', '100101', '2001', CURDATE() - INTERVAL 5 DAY + INTERVAL 10 HOUR, '0');

-- Member joint activity 9001 (brand FH, goods G001's bar code) of shop 1001, running now; M001 has
-- already booked it (pre, not refunded), M003 has not.
INSERT INTO ms_member_joint_activity (id, goods_id, goods_name, main_img_url, rule_no, brand_type, buy_tips_type, channel_id, shop_ids, start_time, end_time, status, del_flag) VALUES
(9001, 5001, '飞鹤新客体验装', 'https://img.example/ja01.png', 'R001', 'FH', '1', 'CH01', '1001,1002', UNIX_TIMESTAMP(CURDATE() - INTERVAL 10 DAY), UNIX_TIMESTAMP(CURDATE() + INTERVAL 30 DAY), 1, '0');

INSERT INTO ms_member_joint_activity_goods (id, activity_id, bar_code) VALUES
('JAG01', 9001, '6900000000017');

INSERT INTO ms_member_joint_record (id, brand_type, platform_brand, member_id, rule_no, sales_id, record_type, refund_status, create_date, del_flag) VALUES
('JR01', 'feihe', 'FH', 'M001', 'R001', 'PRE0001', 'pre', '0', CURDATE() - INTERVAL 3 DAY, '0');

-- Member property checks of the member card pay: every level checks, the gold level does not.
INSERT INTO ms_member_property_verify_config (id, business_type, level_id, verify_flag, del_flag) VALUES
('PV01', 'memberpay', NULL, '1', '0'),
('PV02', 'memberpay', 'L2', '0', '0');

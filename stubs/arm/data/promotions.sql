-- Back office (ARM) stand-in, area "promotions": made-up promotions for shop 1001.
-- PM901: buy goods of rule R901 (900001, 900002) for 30.00 or more, get 5.00 off (a negative
--        priced line of goods 900009, shared over the goods of the rule), with a shop limit.
-- PM902: buy any goods of rule R901, choose a free gift from rule R902 (900003).
--        A member may take it twice; member M901 has already done so (sales in shop 1002).
-- PM903: automatic price 2.50 for 900003.   PM904: points exchange, 100 points a unit.
-- AC901: an account book that may be opened in shop 1001 only.
-- The local copies of the promotion tables come from the syn_table_config rows at the end.

-- Loaded after every schema file, so the goods table of the core exists here: the promotion
-- codes of the goods (rules and type 25 promotions match on them).
ALTER TABLE `goods_base` ADD COLUMN IF NOT EXISTS `prm_dis_type` varchar(64);
ALTER TABLE `goods_base` ADD COLUMN IF NOT EXISTS `prm_goods_code` varchar(64);
ALTER TABLE `goods_base` ADD COLUMN IF NOT EXISTS `prm_goods_barcode` varchar(64);
ALTER TABLE `goods_base` ADD COLUMN IF NOT EXISTS `prm_goods_kind_code` varchar(64);
ALTER TABLE `goods_base` ADD COLUMN IF NOT EXISTS `prm_goods_brand_code` varchar(64);
-- The shops where a promotion's account book may be opened (members' table).
ALTER TABLE `ms_acct_book_config` ADD COLUMN IF NOT EXISTS `open_card_office_mode` varchar(64);
ALTER TABLE `ms_acct_book_config` ADD COLUMN IF NOT EXISTS `open_card_office_id` text;

INSERT INTO goods_base (id, code, name, bar_code, kind_id, brand_id, purchase_price, sales_price, member_price, min_price, status, unit, main_way, manage_mode, create_by, create_date, update_by, update_date, del_flag) VALUES
('G901', '900001', '促销饼干', '6900000009010', 'K02', 'B02', 600, 1000, 900, 800, '1', '盒', '1', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('G902', '900002', '促销果汁', '6900000009027', 'K01', 'B01', 1500, 2500, 2300, 2000, '1', '瓶', '1', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('G903', '900003', '赠品马克杯', '6900000009034', 'K02', 'B02', 150, 300, 300, 0, '1', '个', '1', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('G909', '900009', '满减优惠', '6900000009096', 'K02', 'B02', 0, 0, 0, 0, '1', '次', '1', '2', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_detail (id, code, goods_id, name, bar_code, stock_unit, manage_mode, main_way, status, create_by, create_date, del_flag) VALUES
('G901', '900001', 'G901', '促销饼干', '6900000009010', '盒', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('G902', '900002', 'G902', '促销果汁', '6900000009027', '瓶', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('G903', '900003', 'G903', '赠品马克杯', '6900000009034', '个', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('G909', '900009', 'G909', '满减优惠', '6900000009096', '次', '2', '1', '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_inv_ctrl (id, office_id, goods_id, quantity, check_salesid, update_date, policy_level, checked, manage_mode, del_flag) VALUES
('I901', '1001', 'G901', 100, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0'),
('I902', '1001', 'G902', 100, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0'),
('I903', '1001', 'G903', 5, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0'),
('I904', '1002', 'G903', 8, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0');

INSERT INTO sys_expr_def (id, name, expr_content, create_by, create_date, update_by, update_date, del_flag) VALUES
('R901', '促销饼干和果汁', 'goodsCode.in("900001,900002")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('R902', '赠品马克杯', 'goodsCode.in("900003")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_promotion_base (id, code, promotion_name, promotion_type, promotion_scope, promotion_text, start_date, end_date, depart_ids, whole_sale, isretailsale, card_sale, level, rule_id, status, send_type, use_promotion_limit, point_calculate_flag, goods_id, number, unit, price, discount_price, create_by, create_date, update_by, update_date, del_flag) VALUES
('P901', 'PM901', '满30减5', '11', 'goods', NULL, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'R901', 'checked', NULL, 3, '1', NULL, NULL, NULL, 3000, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('P902', 'PM902', '买即送马克杯', '13', 'goods', NULL, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'R901', 'checked', NULL, NULL, '1', NULL, '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-02 09:00:00', '0'),
('P903', 'PM903', '马克杯特价', '10', 'goods', NULL, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', NULL, 'checked', NULL, NULL, '1', 'G903', '1', NULL, NULL, '250', '1', '2024-01-01 09:00:00', '1', '2024-01-03 09:00:00', '0'),
('P904', 'PM904', '积分换购', '16', 'goods', NULL, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', NULL, 'checked', NULL, NULL, '1', 'G903', '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-04 09:00:00', '0');

INSERT INTO goods_promotion_detail (id, code, promotion_id, rules_id, goods_id, number, promotion_price, unit, extra_money, discount, max_discount, functions, priority_id, isticket, point_ratio, limit_num, member_kick_whole_flag, reject_promotions, create_by, create_date, update_by, update_date, del_flag) VALUES
('D901', 'PM901', 'P901', NULL, 'G909', '1', '-500', NULL, NULL, NULL, NULL, 'A', '1', NULL, NULL, 0, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('D902', 'PM902', 'P902', 'R902', NULL, '1', '0', NULL, NULL, NULL, NULL, NULL, '2', NULL, NULL, 2, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('D903', 'PM903', 'P903', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '3', '3', NULL, NULL, 0, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('D904', 'PM904', 'P904', NULL, 'G903', '1', '0', NULL, NULL, NULL, NULL, NULL, '4', NULL, 100, 0, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_promotion_gift (id, promotion_id, shop_id, goods_id, type, status, gift_maxnum, gift_maxnum_balance, create_by, create_date, del_flag) VALUES
('L901', 'P901', '1001', 'G909', 'shop', 'effect', 100, 100, '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_acct_book_config (id, code, name, type, entity_type, use_office_mode, office_ids, status, open_card_office_mode, open_card_office_id, create_by, create_date, del_flag) VALUES
('AC901', 'AC901', '促销赠送储值卡', 'GOODS', 'GDL', '1', NULL, '1', '2', '1001', '1', '2024-01-01 09:00:00', '0');

-- Member M901 has taken PM902 twice already (shop 1002), its limit per member (D902.limit_num).
INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, balance, remain_point_amount, total_point_amount, create_by, create_date, del_flag) VALUES
('M901', 'M0901', 'VC0901', 'L1', '促销会员', '2', '13900000901', '1', '1001', '1', 0, 0.00, 0.00, '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, machine_id, due_pay, real_pay, sales_status, company_id, create_by, create_date, del_flag) VALUES
('GS901', 'S0901', '2024-06-01 10:00:00', '1002', '1', 'M901', '100201', 1000, 1000, '1', '1', '2001', '2024-06-01 10:00:00', '0'),
('GS902', 'S0902', '2024-06-02 10:00:00', '1002', '1', 'M901', '100201', 1000, 1000, '1', '1', '2001', '2024-06-02 10:00:00', '0');

INSERT INTO goods_sales_promotion (id, sales_id, sales_detail_id, promotion_id, member_id, share_money, promotion_share, type, sales_price, deal_price, sales_number, goods_id, create_by, create_date, del_flag) VALUES
('GSP901', 'GS901', NULL, 'P902', 'M901', 0, '1', NULL, 300, 0, 1, 'G903', '2001', '2024-06-01 10:00:00', '0'),
('GSP902', 'GS902', NULL, 'P902', 'M901', 0, '1', NULL, 300, 0, 1, 'G903', '2001', '2024-06-02 10:00:00', '0');

INSERT INTO goods_special_inprice (id, goods_id, depart_ids, sales_price, member_price, start_date, end_date, create_by, create_date, update_by, update_date, del_flag) VALUES
('SP901', 'G903', '1001', 220, 200, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel, file_name, del_flag) VALUES
('PRM01', 'ARM2POS', 'goods_promotion_base', '*', 'CREATE TABLE IF NOT EXISTS GOODS_PROMOTION_BASE(ID VARCHAR(64) NOT NULL PRIMARY KEY,CODE VARCHAR(64),PROMOTION_NAME VARCHAR,PROMOTION_TYPE VARCHAR(64),PROMOTION_SCOPE VARCHAR(64),PROMOTION_CLASS VARCHAR(64),PROMOTION_TEXT VARCHAR,START_DATE TIMESTAMP,EXECUTE_DATE TIMESTAMP,END_DATE TIMESTAMP,DEPART_IDS VARCHAR,WHOLE_SALE VARCHAR(64),ISRETAILSALE VARCHAR(64),CARD_SALE VARCHAR(64),LEVEL VARCHAR(64),RULE_ID VARCHAR,STATUS VARCHAR(64),MEMBER_LEVEL VARCHAR,SUPER_MEMBER_TYPE VARCHAR,SEND_TYPE VARCHAR(64),USE_PROMOTION_LIMIT INT,USE_KICK_WHOLE_FLAG VARCHAR(64),POINT_CALCULATE_FLAG VARCHAR(64),GIFT_SHARE_ACC_MODE VARCHAR(64),GIFT_SHARE_RATIO DECIMAL(20,4),GOODS_SHARE_RATIO DECIMAL(20,4),GOODS_ID VARCHAR,NUMBER VARCHAR,UNIT VARCHAR(64),PRICE BIGINT,DISCOUNT_PRICE VARCHAR,PRE_SALES_ACTIVITY_ID VARCHAR(64),COMPANY_ID VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1100, '1=1', '商品促销', 'db', NULL, '0'),
('PRM02', 'ARM2POS', 'goods_promotion_detail', '*', 'CREATE TABLE IF NOT EXISTS GOODS_PROMOTION_DETAIL(ID VARCHAR(64) NOT NULL PRIMARY KEY,CODE VARCHAR(64),PROMOTION_ID VARCHAR(64),RULES_ID VARCHAR,GOODS_ID VARCHAR,NUMBER VARCHAR,PROMOTION_PRICE VARCHAR,UNIT VARCHAR(64),EXTRA_MONEY BIGINT,DISCOUNT REAL,MAX_DISCOUNT REAL,FUNCTIONS VARCHAR,PRIORITY_ID VARCHAR(64),ISTICKET VARCHAR(64),POINT_RATIO DOUBLE,LIMIT_NUM INT,MEMBER_KICK_WHOLE_FLAG VARCHAR(64),REJECT_PROMOTIONS VARCHAR,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1110, '1=1', '商品促销明细', 'db', NULL, '0'),
('PRM03', 'ARM2POS', 'goods_promotion_gift', '*', 'CREATE TABLE IF NOT EXISTS GOODS_PROMOTION_GIFT(ID VARCHAR(64) NOT NULL PRIMARY KEY,PROMOTION_ID VARCHAR(64),SHOP_ID VARCHAR(64),GOODS_ID VARCHAR(64),TYPE VARCHAR(64),STATUS VARCHAR(64),GIFT_MAXNUM INT,GIFT_MAXNUM_BALANCE INT,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1120, 'del_flag=''0''', '促销赠品限购', 'db', NULL, '0'),
('PRM04', 'ARM2POS', 'sys_expr_def', '*', 'CREATE TABLE IF NOT EXISTS SYS_EXPR_DEF(ID VARCHAR(64) NOT NULL PRIMARY KEY,NAME VARCHAR,EXPR_CONTENT CLOB,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1130, 'del_flag=''0''', '规则表达式', 'db', NULL, '0'),
('PRM05', 'ARM2POS', 'goods_special_inprice', '*', 'CREATE TABLE IF NOT EXISTS GOODS_SPECIAL_INPRICE(ID VARCHAR(64) NOT NULL PRIMARY KEY,GOODS_ID VARCHAR(64),DEPART_IDS VARCHAR,SALES_PRICE BIGINT,MEMBER_PRICE BIGINT,START_DATE TIMESTAMP,END_DATE TIMESTAMP,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1140, 'del_flag=''0''', '特进价', 'db', NULL, '0'),
('PRM06', 'ARM2POS', 'ms_super_member_grade_goods', '*', 'CREATE TABLE IF NOT EXISTS MS_SUPER_MEMBER_GRADE_GOODS(ID VARCHAR(64) NOT NULL PRIMARY KEY,SUPER_MEMBER_ID VARCHAR(64),OFFICE_ID VARCHAR(64),GOODS_ID VARCHAR(64),PRICE_MODE VARCHAR(64),SUPER_SALES_PRICE BIGINT,FIX_SALES_PRICE BIGINT,FIX_DISCOUNT BIGINT,CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'promotion', 1150, 'del_flag=''0''', '超级会员商品价', 'db', NULL, '0');

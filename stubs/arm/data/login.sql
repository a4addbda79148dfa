-- Back office (ARM) stand-in, area "login" (helper L): the counters of shop 1001 (CT01 sells the
-- goods G001 and the kind K02, CT02 the brand B02) and their guides (2001 at CT01, 2002 at CT02), the
-- two banks shop 1001 pays into, earlier cash deposits of its cashiers 2001 and 2002, a franchise
-- shop beside the self-run ones, the users allowed to authorise by SMS, and the local copies of the
-- counter tables (syn_table_config).

INSERT INTO sys_shop (id, name, code, shop_type, grade, area_id, address, master, phone, useable, stock_switch, company_id, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('1003', '加盟门店', '1003', '2', '1', '110101', '测试路3号', '钱店长', '010-10001003', '1', '0', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', NULL, '0');

INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by, create_date, del_flag) VALUES
('LC01', '*', 'arm-pos.properties', 'pos.sms.captcha.auth.user', '2001,2002', '短信授权人员', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_container_relation (id, office_id, container_id, entity_type, entity_id, create_by, create_date, del_flag) VALUES
('CR01', '1001', 'CT01', '1', 'G001', '1', '2024-01-01 09:00:00', '0'),
('CR02', '1001', 'CT01', '3', 'K02', '1', '2024-01-01 09:00:00', '0'),
('CR03', '1001', 'CT02', '2', 'B02', '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_user_relation (id, user_id, office_id, container_id, create_by, create_date, del_flag) VALUES
('UR01', '2001', '1001', 'CT01', '1', '2024-01-01 09:00:00', '0'),
('UR02', '2002', '1001', 'CT02', '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_bank_info (id, office_id, code, name, create_by, create_date, del_flag) VALUES
('BK01', '1001', '102', '工商银行测试路支行', '1', '2024-01-01 09:00:00', '0'),
('BK02', '1001', '105', '建设银行测试路支行', '1', '2024-01-01 09:00:00', '0'),
('BK03', '1002', '102', '工商银行第二支行', '1', '2024-01-01 09:00:00', '0');

-- Type 1: cash paid into the bank. total_balance = old_cash_money + cash_money - amount, the cash
-- the cashier keeps; the next deposit of the same cashier and type starts from it.
INSERT INTO sys_shop_cash_log (salesdepart_id, type, cashier_id, machine_id, amount, cash_money, old_cash_money, total_balance, bank_id, begin_time, end_time, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('1001', '1', '2001', '100101', 30000, 32000, 0, 2000, 'BK01', '2024-01-01 09:00:00', '2024-01-01 21:00:00', '2001', '2024-01-01 21:05:00', '2001', '2024-01-01 21:05:00', NULL, '0'),
('1001', '1', '2001', '100101', 50000, 58000, 2000, 10000, 'BK01', '2024-01-02 09:00:00', '2024-01-02 21:00:00', '2001', '2024-01-02 21:05:00', '2001', '2024-01-02 21:05:00', NULL, '0'),
('1001', '1', '2002', '100101', 20000, 25000, 0, 5000, 'BK02', '2024-01-02 09:00:00', '2024-01-02 21:00:00', '2002', '2024-01-02 21:10:00', '2002', '2024-01-02 21:10:00', NULL, '0');

INSERT INTO syn_table_config (id, syn_type, table_name, column_list, table_ddl, syn_group, syn_order, cover_condition, remarks, syn_channel, file_name, del_flag) VALUES
('L001', 'ARM2POS', 'sys_container_relation', '*', 'CREATE TABLE IF NOT EXISTS SYS_CONTAINER_RELATION(ID VARCHAR(64) NOT NULL PRIMARY KEY,OFFICE_ID VARCHAR(64),CONTAINER_ID VARCHAR(64),ENTITY_TYPE VARCHAR(64),ENTITY_ID VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'login', 600, 'del_flag=''0''', '柜台商品关系', 'db', NULL, '0'),
('L002', 'ARM2POS', 'sys_user_relation', '*', 'CREATE TABLE IF NOT EXISTS SYS_USER_RELATION(ID VARCHAR(64) NOT NULL PRIMARY KEY,USER_ID VARCHAR(64),OFFICE_ID VARCHAR(64),CONTAINER_ID VARCHAR(64),CREATE_BY VARCHAR(64),CREATE_DATE TIMESTAMP,UPDATE_BY VARCHAR(64),UPDATE_DATE TIMESTAMP,REMARKS VARCHAR,DEL_FLAG VARCHAR(64));', 'login', 610, 'del_flag=''0''', '导购员柜台', 'db', NULL, '0');

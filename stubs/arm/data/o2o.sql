-- Back office (ARM) stand-in, area "o2o": mall orders (O2O) and phone pre-sales of shop 1001,
-- member MOO1. Money in cents; water (G001) 2.00, bread (G002) 5.50.
-- PO001 WX20240601001  new, 2 bottles of water and a loaf, paid 9.50 by wx, picked up in the shop.
-- PO002 WX20240601002  stock prepared, 2 loaves, sent by courier (a delivery record of the mall).
-- PO003 WX20240601003  picked up, 3 bottles; the customer asks for a refund.
-- PO004 YZ20240601004  a YouZan order whose pick call failed (ERR) though the mall has shipped it.
-- PO005 WX20240601005  new, 1 loaf, paid 5.50 by wx.
-- PO006 WX20240601006  picked up, 1 bottle; the customer asks for a refund.
-- PO007 YZ20240601007  a YouZan order of 1 bottle the mall has shipped already (its pick call fails).
-- P20240601001         a phone pre-sale of 2 bottles and 2 loaves, not yet picked up.
-- P20240601002         a phone pre-sale of 1 loaf, not yet picked up.
-- TKOO1                a coupon (class TC02) of MOO1 that the operator 2101 of the phone sales shop 1007 takes a
--                      phone pre-sale with.
-- S20240520000003      the sale the shop made of PO003 (3 bottles, paid 6.00 by wx).

-- The share records the sale of a mall order writes on the back office (refunds' table) carry their
-- updater; loaded after every schema file.
ALTER TABLE goods_sales_promotion_detail ADD COLUMN IF NOT EXISTS update_by varchar(64), ADD COLUMN IF NOT EXISTS update_date datetime;

-- Shop 1001 picks no mall order beyond its stock.
INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by, create_date, del_flag) VALUES
('OOC01', '1001', 'arm-pos.properties', 'negative.O2O.pick.flag', 'false', 'O2O提货允许负库存', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0');

-- The mall's virtual shop (YouZan orders are booked on its automatic cycle) and the back office
-- changes the terminals are told of (DXDD: a new phone pre-sale).
INSERT INTO sys_param (id, item_key, item_name, item_value, item_big_value, create_by, create_date, del_flag) VALUES
('OOP01', 'virtual_shop_app', '商城虚拟门店', '1916', NULL, '1', '2024-01-01 09:00:00', '0'),
('OOP02', 'sysnERPChangeNoticePOS', 'ERP变更通知POS', 'DXDD', NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_shop (id, name, code, shop_type, grade, area_id, useable, stock_switch, company_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('1916', '商城虚拟门店', '1916', '9', '1', '110101', '0', '0', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

-- The phone sales shop (type 7) and its operator, who takes the phone pre-sales of the shops; like the
-- mall's virtual shop it sells nothing itself and is left out of the shop lists.
INSERT INTO sys_shop (id, name, code, shop_type, grade, area_id, useable, stock_switch, company_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('1007', '电话销售中心', '1007', '7', '1', '110101', '0', '0', '1', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');
INSERT INTO sys_user (id, company_id, office_type, office_id, login_name, password, no, name, mobile, useable, user_type, login_flag, create_by, create_date, del_flag) VALUES
('2101', '1', '3', '1007', 'phone01', '1D0488B8E0724F1A4852387B44A28D55', '0101', '周电销', '13800000101', '1', '3', '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, balance, remain_point_amount, total_point_amount, create_by, create_date, del_flag) VALUES
('MOO1', 'MOO01', 'VCOO01', 'L1', '商城会员', '2', '13900009161', '1', '1001', '1', 0, 0.00, 0.00, '1', '2024-01-01 09:00:00', '0');

INSERT INTO pre_goods_sales (id, sales_no, external_sale_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, refund_status, sales_flag, sales_channel_id, pay_status, logistics_info, pick_guide_id, operate_flag, operate_msg, ex_field2, ex_field5, create_by, create_date, remarks, del_flag) VALUES
('PO001', 'PO001', 'WX20240601001', '2024-06-01 10:00:00', '1001', '1', 'MOO1', NULL, '2002', 950, 950, 0, 950, 0, 0, '0', '0', 'INITAL', 'O2O', '1', NULL, NULL, NULL, NULL, '0', 'mobileO2O', '1', '2024-06-01 10:00:00', '请尽快备货', '0'),
('PO002', 'PO002', 'WX20240601002', '2024-06-01 11:00:00', '1001', '1', 'MOO1', NULL, '2002', 1100, 1100, 0, 1100, 0, 0, '2', '0', 'INITAL', 'O2O', '1', '收货人:陈女士', NULL, NULL, NULL, '0', 'mobileO2O', '1', '2024-06-01 11:00:00', NULL, '0'),
('PO003', 'PO003', 'WX20240601003', '2024-05-20 10:00:00', '1001', '1', 'MOO1', '2001', '2002', 600, 600, 0, 600, 0, 0, '1', '1', 'INITAL', 'O2O', '1', NULL, '2001', NULL, NULL, '1', 'mobileO2O', '1', '2024-05-20 10:00:00', NULL, '0'),
('PO004', 'PO004', 'YZ20240601004', '2024-06-01 12:00:00', '1001', '1', 'MOO1', NULL, NULL, 200, 200, 0, 200, 0, 0, '0', '0', 'INITAL', 'O2O', '1', NULL, NULL, 'ERR', '有赞接口超时', '1', 'YzO2O', '1', '2024-06-01 12:00:00', NULL, '0'),
('PO005', 'PO005', 'WX20240601005', '2024-06-01 13:00:00', '1001', '1', 'MOO1', NULL, '2002', 550, 550, 0, 550, 0, 0, '0', '0', 'INITAL', 'O2O', '1', NULL, NULL, NULL, NULL, '0', 'mobileO2O', '1', '2024-06-01 13:00:00', NULL, '0'),
('PO006', 'PO006', 'WX20240601006', '2024-05-21 10:00:00', '1001', '1', 'MOO1', '2001', '2002', 200, 200, 0, 200, 0, 0, '1', '1', 'INITAL', 'O2O', '1', NULL, '2001', NULL, NULL, '1', 'mobileO2O', '1', '2024-05-21 10:00:00', NULL, '0'),
('P20240601001', 'P20240601001', NULL, '2024-06-01 09:00:00', '1001', '1', 'MOO1', '2002', '2002', 1500, 1500, 0, 1500, 0, 0, '0', NULL, '0', 'PHONE', '0', NULL, NULL, NULL, NULL, NULL, NULL, '2002', '2024-06-01 09:00:00', '送货前电话联系', '0'),
('P20240601002', 'P20240601002', NULL, '2024-06-01 09:30:00', '1001', '1', 'MOO1', '2002', '2002', 550, 550, 0, 550, 0, 0, '0', NULL, '0', 'PHONE', '0', NULL, NULL, NULL, NULL, NULL, NULL, '2002', '2024-06-01 09:30:00', NULL, '0'),
('PO007', 'PO007', 'YZ20240601007', '2024-06-01 12:30:00', '1001', '1', 'MOO1', NULL, NULL, 200, 200, 0, 200, 0, 0, '0', '0', 'INITAL', 'O2O', '1', NULL, NULL, NULL, NULL, '1', 'YzO2O', '1', '2024-06-01 12:30:00', NULL, '0');

INSERT INTO pre_goods_sales_detail (id, sales_id, sales_no, external_sale_no, line_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, create_by, create_date, del_flag) VALUES
('POD0011', 'PO001', 'PO001', 'WX20240601001', '1', '6900000000017', 'G001', 200, 200, 200, 2, '2002', '1', '1', '2024-06-01 10:00:00', '0'),
('POD0012', 'PO001', 'PO001', 'WX20240601001', '2', '6900000000024', 'G002', 550, 550, 550, 1, '2002', '1', '1', '2024-06-01 10:00:00', '0'),
('POD0021', 'PO002', 'PO002', 'WX20240601002', '1', '6900000000024', 'G002', 550, 550, 550, 2, '2002', '1', '1', '2024-06-01 11:00:00', '0'),
('POD0031', 'PO003', 'PO003', 'WX20240601003', '1', '6900000000017', 'G001', 200, 200, 200, 3, '2002', '1', '1', '2024-05-20 10:00:00', '0'),
('POD0041', 'PO004', 'PO004', 'YZ20240601004', '1', '6900000000017', 'G001', 200, 200, 200, 1, NULL, '1', '1', '2024-06-01 12:00:00', '0'),
('PD00011', 'P20240601001', 'P20240601001', NULL, NULL, '6900000000017', 'G001', 200, 200, 200, 2, '2002', '1', '2002', '2024-06-01 09:00:00', '0'),
('PD00012', 'P20240601001', 'P20240601001', NULL, NULL, '6900000000024', 'G002', 550, 550, 550, 2, '2002', '1', '2002', '2024-06-01 09:00:00', '0'),
('POD0051', 'PO005', 'PO005', 'WX20240601005', '1', '6900000000024', 'G002', 550, 550, 550, 1, '2002', '1', '1', '2024-06-01 13:00:00', '0'),
('POD0061', 'PO006', 'PO006', 'WX20240601006', '1', '6900000000017', 'G001', 200, 200, 200, 1, '2002', '1', '1', '2024-05-21 10:00:00', '0'),
('PD00021', 'P20240601002', 'P20240601002', NULL, NULL, '6900000000024', 'G002', 550, 550, 550, 1, '2002', '1', '2002', '2024-06-01 09:30:00', '0'),
('POD0071', 'PO007', 'PO007', 'YZ20240601007', '1', '6900000000017', 'G001', 200, 200, 200, 1, NULL, '1', '1', '2024-06-01 12:30:00', '0');

INSERT INTO pre_goods_sales_pay (id, pre_sales_id, pay_way, pay_money, info2, create_by, create_date, del_flag) VALUES
('POP001', 'PO001', 'wx', 950, 'WXT20240601001', '1', '2024-06-01 10:00:00', '0'),
('POP002', 'PO002', 'wx', 1100, 'WXT20240601002', '1', '2024-06-01 11:00:00', '0'),
('POP003', 'PO003', 'wx', 600, 'WXT20240520003', '1', '2024-05-20 10:00:00', '0'),
('POP004', 'PO004', 'yzpay', 200, 'YZT20240601004', '1', '2024-06-01 12:00:00', '0'),
('POP005', 'PO005', 'wx', 550, 'WXT20240601005', '1', '2024-06-01 13:00:00', '0'),
('POP006', 'PO006', 'wx', 200, 'WXT20240521006', '1', '2024-05-21 10:00:00', '0'),
('POP007', 'PO007', 'yzpay', 200, 'YZT20240601007', '1', '2024-06-01 12:30:00', '0');

INSERT INTO goods_ticket (id, class_id, member_id, status, receive_time, name, is_digital, no, money, type, start_time, end_time, belong_depart_id, classify_mode, create_by, create_date, del_flag) VALUES
('TKOO1', 'TC02', 'MOO1', '01', '2024-05-01 10:00:00', '电销2元券', '1', '880000009161', 200, '1', '2024-01-01 00:00:00', '2030-12-31 23:59:59', '1001', 'goods', '1', '2024-05-01 10:00:00', '0');

INSERT INTO goods_sales_delivery (id, external_sale_no, delivery_type, create_by, create_date, del_flag) VALUES
('OOD002', 'WX20240601002', 'express', '1', '2024-06-01 11:00:00', '0');

INSERT INTO goods_sales (id, sales_no, external_sale_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, pay_status, sales_channel_id, goods_amount, member_level_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240520000003', 'S20240520000003', 'WX20240601003', '2024-05-20 11:00:00', '1001', '1', 'MOO1', '2001', '2002', '100101', 600, 600, 0, 600, 0, 0, '1', '1', 'O2O', 3, 'L1', '2001', '2024-05-20 11:00:00', '2001', '2024-05-20 11:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, pick_guide_id, sales_status, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240520000003', 'S20240520000003', 'S20240520000003', '6900000000017', 'G001', 200, 200, 200, 3, '2002', '2001', '1', '2001', '2024-05-20 11:00:00', '2001', '2024-05-20 11:00:00', '0');

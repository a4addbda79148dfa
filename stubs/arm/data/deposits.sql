-- Back office (ARM) stand-in, area "deposits": the deposit limits of shop 1001, a paid
-- sale of member M003 with two lines to deposit, deposits of that member (one partly picked, one whose
-- sale is being refunded), a refunded sale, the shop groups, a pre-sale activity with two promotions and
-- pre-sale orders of M003 (paid, not yet paid, to be refunded, to become sales) with their lines and
-- pays. Money in cents.

-- The level of kind codes the kind limits use (1: two characters).
INSERT INTO sys_param (id, item_key, item_name, item_value, create_by, create_date, del_flag) VALUES
('DP01', 'pos.depositKindLimit.level', '寄存品类限额级数', '1', '1', '2024-01-01 09:00:00', '0');

-- Shop 1001 may keep deposits worth 10000.00, 3000.00 of them taken; brand 01 (清泉) up to 500.00.
INSERT INTO goods_deposit_limit (id, office_id, max_money, max_time_limit, has_deposite_money, banlance_money, create_by, create_date, del_flag) VALUES
('DL01', '1001', 1000000, 30, 300000, 700000, '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_deposit_limit_by_code (id, office_id, type, limit_code, max_money, has_deposite_money, banlance_money, create_by, create_date, del_flag) VALUES
('DLC01', '1001', '1', '01', 50000, 0, 50000, '1', '2024-01-01 09:00:00', '0'),
('DLC02', '1001', '2', '02', 100000, 0, 100000, '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_business_group (id, name, sort, create_by, create_date, del_flag) VALUES
('BG01', '东城门店组', 10, '1', '2024-01-01 09:00:00', '0'),
('BG02', '旧门店组', 20, '1', '2024-01-01 09:00:00', '1');
INSERT INTO sys_business_group_shop (id, group_id, shop_id, del_flag) VALUES
('BGS01', 'BG01', '1001', '0'),
('BGS02', 'BG01', '1002', '0'),
('BGS03', 'BG02', '1002', '0');

-- A paid sale of member M003 in shop 1001 (6 bottles of water, 2 loaves) that can still be deposited.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, pay_status, sales_channel_id, goods_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240301000001', 'S20240301000001', '2024-03-01 10:00:00', '1001', '1', 'M003', '2001', '2001', '100101', 2300, 2300, 0, 2300, 0, 0, '1', 'OK', '1', 'POS', 2300, '2001', '2024-03-01 10:00:00', '2001', '2024-03-01 10:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240301000001', 'S20240301000001', 'S20240301000001', '6900000000017', 'G001', 200, 200, 200, 6, '2001', '1', '2001', '2024-03-01 10:00:00', '2001', '2024-03-01 10:00:00', '0'),
('D20240301000002', 'S20240301000001', 'S20240301000001', '6900000000024', 'G002', 550, 550, 550, 2, '2001', '1', '2001', '2024-03-01 10:00:00', '2001', '2024-03-01 10:00:00', '0');
INSERT INTO goods_sales_settle (id, sales_id, salesdepart_id, settle_date, settle_money, create_by, create_date, del_flag) VALUES
('SS01', 'S20240301000001', '1001', '2024-03-01 23:00:00', 1620, '1', '2024-03-01 23:00:00', '0');

-- A deposit of member M003 (from an earlier sale): 4 bottles of water, 1 of them picked, and 2 loaves.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, pay_status, sales_channel_id, goods_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240201000001', 'S20240201000001', '2024-02-01 11:00:00', '1001', '1', 'M003', '2001', '2001', '100101', 1900, 1900, 0, 1900, 0, 0, '1', 'OK', '1', 'POS', 1900, '2001', '2024-02-01 11:00:00', '2001', '2024-02-01 11:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240201000001', 'S20240201000001', 'S20240201000001', '6900000000017', 'G001', 200, 200, 200, 4, '2001', '1', '2001', '2024-02-01 11:00:00', '2001', '2024-02-01 11:00:00', '0'),
('D20240201000002', 'S20240201000001', 'S20240201000001', '6900000000024', 'G002', 550, 550, 550, 2, '2001', '1', '2001', '2024-02-01 11:00:00', '2001', '2024-02-01 11:00:00', '0');
INSERT INTO goods_sales_deposit (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, cycle_id, sales_status, pay_status, sales_channel_id, adjust, create_by, create_date, update_by, update_date, del_flag, pick_type, des_shop_type, des_shop_value, sales_create_date, order_sales_id, data_source, sales_flag) VALUES
('S20240201000001', 'S20240201000001', '2024-02-01 11:05:00', '1001', '1', 'M003', '2001', '2001', '100101', 1900, 1900, 0, 1900, 0, 0, NULL, '0', '1', 'DEPOSIT', NULL, '2001', '2024-02-01 11:05:00', '2001', '2024-02-10 15:00:00', '0', '0', '3', 'BG01', '2024-02-01 11:00:00', 'S20240201000001', 'POS', 'PART');
INSERT INTO goods_sales_deposit_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, pick_number, ex_field5, dis_value, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240201000001', 'S20240201000001', 'S20240201000001', '6900000000017', 'G001', 200, 200, 200, 4, '2001', 1, '1', 0, '2001', '2024-02-01 11:05:00', '2001', '2024-02-10 15:00:00', '0'),
('D20240201000002', 'S20240201000001', 'S20240201000001', '6900000000024', 'G002', 550, 550, 550, 2, '2001', 0, '1', 0, '2001', '2024-02-01 11:05:00', '2001', '2024-02-01 11:05:00', '0');
INSERT INTO goods_sales_deposit_pick (id, sales_id, shop_id, guide_id, pick_date, sales_detail_id, goods_id, pick_number, sales_price, deal_price, stock_flag, create_by, create_date, update_by, update_date, del_flag, data_source, business_type, take_out_id) VALUES
('DP000001', 'S20240201000001', '1001', '2001', '2024-02-10 15:00:00', 'D20240201000001', 'G001', 1, 200, 200, '0', '2001', '2024-02-10 15:00:00', '2001', '2024-02-10 15:00:00', '0', 'POS', 'DEPOSIT_PICK', NULL);

-- Another paid sale of M003 (6 bottles, 2 loaves) to be deposited in two goes.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, pay_status, sales_channel_id, goods_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240304000001', 'S20240304000001', '2024-03-04 10:00:00', '1001', '1', 'M003', '2001', '2001', '100101', 2300, 2300, 0, 2300, 0, 0, '1', 'OK', '1', 'POS', 2300, '2001', '2024-03-04 10:00:00', '2001', '2024-03-04 10:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240304000001', 'S20240304000001', 'S20240304000001', '6900000000017', 'G001', 200, 200, 200, 6, '2001', '1', '2001', '2024-03-04 10:00:00', '2001', '2024-03-04 10:00:00', '0'),
('D20240304000002', 'S20240304000001', 'S20240304000001', '6900000000024', 'G002', 550, 550, 550, 2, '2001', '1', '2001', '2024-03-04 10:00:00', '2001', '2024-03-04 10:00:00', '0');
INSERT INTO goods_sales_settle (id, sales_id, salesdepart_id, settle_date, settle_money, create_by, create_date, del_flag) VALUES
('SS02', 'S20240304000001', '1001', '2024-03-04 23:00:00', 1620, '1', '2024-03-04 23:00:00', '0');

-- A deposit of member M003 of which nothing is picked yet (2 bottles of water, 1 loaf): its sale is being refunded.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, pay_status, sales_channel_id, goods_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240203000001', 'S20240203000001', '2024-02-03 11:00:00', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', 'OK', '1', 'POS', 950, '2001', '2024-02-03 11:00:00', '2001', '2024-02-03 11:00:00', '0'),
-- A paid sale of M003 that was refunded (S20240302000002), so it is no longer offered for deposit.
('S20240302000001', 'S20240302000001', '2024-03-02 10:00:00', '1001', '1', 'M003', '2001', '2001', '100101', 550, 550, 0, 550, 0, 0, '1', 'OK', '1', 'POS', 550, '2001', '2024-03-02 10:00:00', '2001', '2024-03-02 10:00:00', '0');
INSERT INTO goods_sales (id, sales_no, ori_sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, sales_status, sales_flag, pay_status, sales_channel_id, goods_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('S20240302000002', 'S20240302000002', 'S20240302000001', '2024-03-02 11:00:00', '1001', '2', 'M003', '2001', '2001', '100101', -550, -550, 0, -550, 0, 0, '1', 'OK', '1', 'POS', -550, '2001', '2024-03-02 11:00:00', '2001', '2024-03-02 11:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240203000001', 'S20240203000001', 'S20240203000001', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', '2001', '2024-02-03 11:00:00', '2001', '2024-02-03 11:00:00', '0'),
('D20240203000002', 'S20240203000001', 'S20240203000001', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', '2001', '2024-02-03 11:00:00', '2001', '2024-02-03 11:00:00', '0'),
('D20240302000001', 'S20240302000001', 'S20240302000001', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', '2001', '2024-03-02 10:00:00', '2001', '2024-03-02 10:00:00', '0');
INSERT INTO goods_sales_deposit (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, discount, received_money, return_change, gains_loss, cycle_id, sales_status, pay_status, sales_channel_id, adjust, create_by, create_date, update_by, update_date, del_flag, pick_type, des_shop_type, des_shop_value, sales_create_date, order_sales_id, data_source, sales_flag) VALUES
('S20240203000001', 'S20240203000001', '2024-02-03 11:05:00', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, NULL, '0', '1', 'DEPOSIT', NULL, '2001', '2024-02-03 11:05:00', '2001', '2024-02-03 11:05:00', '0', '0', '0', NULL, '2024-02-03 11:00:00', 'S20240203000001', 'POS', NULL);
INSERT INTO goods_sales_deposit_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, pick_number, ex_field5, dis_value, create_by, create_date, update_by, update_date, del_flag) VALUES
('D20240203000001', 'S20240203000001', 'S20240203000001', '6900000000017', 'G001', 200, 200, 200, 2, '2001', 0, '1', 0, '2001', '2024-02-03 11:05:00', '2001', '2024-02-03 11:05:00', '0'),
('D20240203000002', 'S20240203000001', 'S20240203000001', '6900000000024', 'G002', 550, 550, 550, 1, '2001', 0, '1', 0, '2001', '2024-02-03 11:05:00', '2001', '2024-02-03 11:05:00', '0');

-- Pre-sale activity PA001 (活动提前享, on sale from 2024 to 2099) and its two promotions, only for shop
-- 1002 so the sales of shop 1001 never meet them.
INSERT INTO pre_sales_activity (id, company_id, activity_no, activity_name, activity_type, pre_start_date, pre_end_date, sales_start_date, sales_end_date, promotion_flag, pre_goods_must_not_start_flag, activity_status, send_ticket_mode, create_by, create_date, del_flag) VALUES
('PA001', '1', 'HD001', '春季提前享', 'pre_activity', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', '0', '1', 'sales', '1', '2024-01-01 09:00:00', '0'),
('PA002', '1', 'HD002', '旧年货预售', 'pre_goods', '2023-01-01 00:00:00', '2023-01-31 23:59:59', '2023-01-01 00:00:00', '2023-02-28 23:59:59', '0', '0', '1', 'sales', '1', '2023-01-01 09:00:00', '0');
INSERT INTO goods_promotion_base (id, code, promotion_name, promotion_type, start_date, end_date, depart_ids, status, pre_sales_activity_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('DPP01', 'DPP01', '提前享满金额', '11', '2099-01-01 00:00:00', '2099-12-31 23:59:59', '1002', 'checked', 'PA001', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('DPP02', 'DPP02', '提前享优惠价', '10', '2099-01-01 00:00:00', '2099-12-31 23:59:59', '1002', 'draft', 'PA001', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

-- Pre-sale orders of member M003 in shop 1001: PS001 paid (5 bottles of water and 2 loaves, 2100),
-- PS002 not paid yet (3 bottles, 600), PS003 paid and to be refunded (1 loaf, 550), PS004 not paid
-- and to be cancelled (2 bottles, 400), PS005 to PS009 paid (2 bottles and 1 loaf, 950 each) to be
-- turned into sales with part of them deposited, PS010 not paid (2 bottles, 400). PS002 and PS004 were made on 100102, the terminal code a fresh
-- registration of shop 1001 gets, the others on 100101.
INSERT INTO pre_sales_order (id, sales_date, company_id, salesdepart_id, sales_type, member_id, cashier_id, guide_id, machine_id, due_pay, real_pay, return_change, received_money, discount, gains_loss, pay_status, sales_status, sales_channel_id, sales_flag, create_by, create_date, update_by, update_date, del_flag, pre_activity_id, sales_start_date, sales_end_date, pre_start_date, pre_end_date, activity_type, pay_money, goods_amount) VALUES
('PS001', '2024-03-05 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 2100, 2100, 0, 2100, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-05 10:00:00', '2001', '2024-03-05 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 2100, 2100),
('PS002', '2024-03-06 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100102', 600, 600, 0, 0, 0, 0, '0', '0', 'POS', 'INITAL', '2001', '2024-03-06 10:00:00', '2001', '2024-03-06 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 0, 600),
('PS003', '2024-03-07 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 550, 550, 0, 550, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-07 10:00:00', '2001', '2024-03-07 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 550, 550),
('PS004', '2024-03-08 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100102', 400, 400, 0, 0, 0, 0, '0', '0', 'POS', 'INITAL', '2001', '2024-03-08 10:00:00', '2001', '2024-03-08 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 0, 400),
('PS005', '2024-03-09 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-09 10:00:00', '2001', '2024-03-09 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 950, 950),
('PS006', '2024-03-09 11:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-09 11:00:00', '2001', '2024-03-09 11:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 950, 950),
('PS007', '2024-03-10 10:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-10 10:00:00', '2001', '2024-03-10 10:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 950, 950),
('PS008', '2024-03-10 11:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-10 11:00:00', '2001', '2024-03-10 11:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 950, 950),
('PS009', '2024-03-10 12:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 950, 950, 0, 950, 0, 0, '1', '1', 'POS', 'INITAL', '2001', '2024-03-10 12:00:00', '2001', '2024-03-10 12:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 950, 950),
('PS010', '2024-03-10 13:00:00', '1', '1001', '1', 'M003', '2001', '2001', '100101', 400, 400, 0, 0, 0, 0, '0', '0', 'POS', 'INITAL', '2001', '2024-03-10 13:00:00', '2001', '2024-03-10 13:00:00', '0', 'PA001', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'pre_activity', 0, 400);
INSERT INTO pre_sales_order_detail (id, sales_id, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, guide_id, sales_status, dis_value, share_money, ex_field19, create_by, create_date, update_by, update_date, del_flag, pick_number, deposit_number) VALUES
('PSD0011', 'PS001', '6900000000017', 'G001', 200, 200, 200, 5, '2001', '1', 0, 0, 1, '2001', '2024-03-05 10:00:00', '2001', '2024-03-05 10:00:00', '0', 0, 0),
('PSD0012', 'PS001', '6900000000024', 'G002', 550, 550, 550, 2, '2001', '1', 0, 0, 2, '2001', '2024-03-05 10:00:00', '2001', '2024-03-05 10:00:00', '0', 0, 0),
('PSD0021', 'PS002', '6900000000017', 'G001', 200, 200, 200, 3, '2001', '0', 0, 0, 1, '2001', '2024-03-06 10:00:00', '2001', '2024-03-06 10:00:00', '0', 0, 0),
('PSD0031', 'PS003', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 1, '2001', '2024-03-07 10:00:00', '2001', '2024-03-07 10:00:00', '0', 0, 0),
('PSD0041', 'PS004', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '0', 0, 0, 1, '2001', '2024-03-08 10:00:00', '2001', '2024-03-08 10:00:00', '0', 0, 0),
('PSD0051', 'PS005', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', 0, 0, 1, '2001', '2024-03-09 10:00:00', '2001', '2024-03-09 10:00:00', '0', 0, 0),
('PSD0052', 'PS005', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 2, '2001', '2024-03-09 10:00:00', '2001', '2024-03-09 10:00:00', '0', 0, 0),
('PSD0061', 'PS006', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', 0, 0, 1, '2001', '2024-03-09 11:00:00', '2001', '2024-03-09 11:00:00', '0', 0, 0),
('PSD0062', 'PS006', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 2, '2001', '2024-03-09 11:00:00', '2001', '2024-03-09 11:00:00', '0', 0, 0),
('PSD0071', 'PS007', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', 0, 0, 1, '2001', '2024-03-10 10:00:00', '2001', '2024-03-10 10:00:00', '0', 0, 1),
('PSD0072', 'PS007', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 2, '2001', '2024-03-10 10:00:00', '2001', '2024-03-10 10:00:00', '0', 0, 1),
('PSD0081', 'PS008', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', 0, 0, 1, '2001', '2024-03-10 11:00:00', '2001', '2024-03-10 11:00:00', '0', 0, 0),
('PSD0082', 'PS008', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 2, '2001', '2024-03-10 11:00:00', '2001', '2024-03-10 11:00:00', '0', 0, 0),
('PSD0091', 'PS009', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '1', 0, 0, 1, '2001', '2024-03-10 12:00:00', '2001', '2024-03-10 12:00:00', '0', 0, 0),
('PSD0092', 'PS009', '6900000000024', 'G002', 550, 550, 550, 1, '2001', '1', 0, 0, 2, '2001', '2024-03-10 12:00:00', '2001', '2024-03-10 12:00:00', '0', 0, 0),
('PSD0101', 'PS010', '6900000000017', 'G001', 200, 200, 200, 2, '2001', '0', 0, 0, 1, '2001', '2024-03-10 13:00:00', '2001', '2024-03-10 13:00:00', '0', 0, 0);
INSERT INTO goods_sales_pay (id, sale_id, sales_id, pay_way, pay_status, pay_money, pay_date, cashier, info1, member_id, company_id, salesdepart_id, machine_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('PSP001', 'PS001', 'PS001', 'cash', '1', 2100, '2024-03-05 10:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-05 10:00:00', '2001', '2024-03-05 10:00:00', '0'),
('PSP003', 'PS003', 'PS003', 'cash', '1', 550, '2024-03-07 10:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-07 10:00:00', '2001', '2024-03-07 10:00:00', '0'),
('PSP005', 'PS005', 'PS005', 'cash', '1', 950, '2024-03-09 10:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-09 10:00:00', '2001', '2024-03-09 10:00:00', '0'),
('PSP006', 'PS006', 'PS006', 'cash', '1', 950, '2024-03-09 11:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-09 11:00:00', '2001', '2024-03-09 11:00:00', '0'),
('PSP007', 'PS007', 'PS007', 'cash', '1', 950, '2024-03-10 10:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-10 10:00:00', '2001', '2024-03-10 10:00:00', '0'),
('PSP008', 'PS008', 'PS008', 'cash', '1', 950, '2024-03-10 11:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-10 11:00:00', '2001', '2024-03-10 11:00:00', '0'),
('PSP009', 'PS009', 'PS009', 'cash', '1', 950, '2024-03-10 12:00:00', '2001', 'preActivity', 'M003', '1', '1001', '100101', '2001', '2024-03-10 12:00:00', '2001', '2024-03-10 12:00:00', '0');
INSERT INTO pre_sales_order_pay_detail (id, pay_id, sale_id, sale_no, goods_id, sales_number, pay_way, pay_status, pay_money, info2, create_by, create_date, del_flag) VALUES
('PSPD0011', 'PSP001', 'PS001', 'PS001', 'G001', 5, 'cash', '1', 1000, 'PSD0011', '2001', '2024-03-05 10:00:00', '0'),
('PSPD0012', 'PSP001', 'PS001', 'PS001', 'G002', 2, 'cash', '1', 1100, 'PSD0012', '2001', '2024-03-05 10:00:00', '0');
-- PS007 had one of each line set aside for deposit in the shop (the deposit-pick keeps the shop type on the order).
UPDATE pre_sales_order SET pick_type = '0', des_shop_type = '0' WHERE id = 'PS007';
-- What the paid pre-sale orders of shop 1001 hold: PS001, PS003 and PS005 to PS009.
INSERT INTO pre_sales_goods_stock (id, shop_id, sales_type, goods_id, reserved_number, update_date) VALUES
('1001-pre_activity-G001', '1001', 'pre_activity', 'G001', 15, '2024-03-10 12:00:00'),
('1001-pre_activity-G002', '1001', 'pre_activity', 'G002', 8, '2024-03-10 12:00:00');

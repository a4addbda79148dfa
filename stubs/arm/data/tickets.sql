-- Made-up data of the tickets area, on the base data of data/start.sql (shop 1001,
-- user 2001, goods G001 200 and G002 550), data/members.sql (members M001, M002 with super grade
-- SG1) and data/services.sql (service card type SC901, 洗车次卡). Money in cents. Ticket numbers
-- are 12 characters: a longer code is read as a class code after its 12th character
-- (000000000000T0002 receives a new ticket of class T0002).

-- Tickets are synced to the YouZan mall (YouZanGoodsTicketService); the back office is a partner system (PRM) with one
-- supplier mapped, the tickets of the partner system's classes are passed on to it (GoodsTicketSynPrmUtils).
INSERT INTO sys_param (id, item_key, item_name, item_value, create_by, create_date, del_flag) VALUES
('TKP001', 'hc.to.yz.flag', '优惠券同步有赞', 'true', '1', '2024-01-01 09:00:00', '0'),
('TKP002', 'inv.prm.agency.goods.order', '对接PRM', 'true', '1', '2024-01-01 09:00:00', '0');
INSERT INTO prm_hq_supplier_mapping (id, supplier_id, prm_supplier_code, create_by, create_date, del_flag) VALUES
('TKPM01', 'SUP01', 'PRMSUP01', '1', '2024-01-01 09:00:00', '0');

-- The goods a used ticket adds to the sale as a negative line, and a juice that earns tickets.
INSERT INTO goods_base (id, code, name, bar_code, kind_id, brand_id, purchase_price, sales_price, status, unit, main_way, manage_mode, create_by, create_date, del_flag) VALUES
('TKG01', '990001', '优惠券', '9900000000011', 'K01', 'B01', 0, 0, '1', '张', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('TKG02', '990002', '赠券果汁', '9900000000028', 'K01', 'B01', 150, 300, '1', '瓶', '1', '1', '1', '2024-01-01 09:00:00', '0');

-- Rules of the classes: goods 100001/100002 (G001, G002), the super member grade SG1, goods 990002.
INSERT INTO sys_expr_def (id, name, expr_content, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKR01', '券用于矿泉水和面包', 'goodsCode.in("100001,100002")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('TKR02', '券用于超级会员SG1', 'superMemberId.in("SG1")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('TKR03', '买赠券果汁送券', 'goodsCode.in("990002")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_ticket_classify (id, no, name, classify_mode, type, money_mode, money_change, money, discount_ratio, is_discount, info, is_digital, goods_id, start_time, end_time, eff_mode, eff_unit, eff_count, is_retail, use_only, reject_prom, use_rule_id, send_rule_id, send_flag, send_type, send_full_money, full_money, full_num, print, channel, increase, increase_multiple, use_increase, use_increase_multiple, send_num, member_send_num, astrict_shop_num, status, deduction_goods_type, deduction_goods_ids, deduction_pack_goods_ids, deduction_ticket_use_type, recycle_enabled, recycle_value, ex_field2, ex_field4, create_by, create_date, del_flag) VALUES
('TC01', 'T0001', '满100减20券', 'goods', '2', '0', '1', 2000, NULL, '0', '满100元减20元', '1', 'TKG01', '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', 'TKR01', NULL, '0', NULL, NULL, 10000, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC02', 'T0002', '5元券', 'goods', '1', '0', '1', 500, NULL, '0', '无门槛5元', '1', 'TKG01', '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', NULL, NULL, '0', NULL, NULL, NULL, NULL, '1', '0', '0', 0, '0', 0, 100, 3, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC03', 'T0003', '服务10元券', 'service', '1', '0', '1', 1000, NULL, '0', '服务抵10元', '1', 'SC901', '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', NULL, NULL, '0', NULL, NULL, NULL, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC04', 'T0004', '运费6元券', 'freight', '1', '0', '1', 600, NULL, '0', '运费抵6元', '1', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', NULL, NULL, '0', NULL, NULL, NULL, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC05', 'T0005', '超级会员30元券', 'super', '1', '0', '1', 3000, NULL, '0', '开通超级会员抵30元', '1', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', 'TKR02', NULL, '0', NULL, NULL, 0, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC06', 'T0006', '矿泉水面包兑换券', 'deduction', '1', '0', '1', 0, NULL, '0', '凭券兑换一件商品', '1', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', NULL, NULL, '0', NULL, NULL, NULL, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', 'item', 'G001,G002', 'TKPK01', '1', NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC07', 'T0007', '礼品卡50元', 'giftCoupons', '1', '0', '1', 5000, NULL, '0', '购物赠送的礼品卡', '1', 'TKG01', '2024-01-01 00:00:00', '2030-12-31 23:59:59', NULL, NULL, NULL, '0', '0', '0', NULL, NULL, '0', NULL, NULL, NULL, NULL, '1', '0', '0', 0, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, '1', 5000, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('TC08', 'T0008', '满5元送3元券', 'goods', '1', '0', '1', 300, NULL, '0', '买赠券果汁满5元赠3元券，30天有效', '1', 'TKG01', NULL, NULL, 'aftershopping', '0', '30', '0', '0', '0', NULL, 'TKR03', '1', '2', 500, NULL, NULL, '1', '0', '1', 2, '0', 0, 0, 0, 0, 'checked', NULL, NULL, NULL, NULL, NULL, NULL, '0', '1', '1', '2024-01-01 09:00:00', '0');

-- Tickets of member M001 (and the super ticket of M002). TK02, TK03 and TK04 came through the YouZan mall: while
-- tickets sync there, only those count against a member's limit of a class (3 for T0002). TK03 was used by sale TKS04, TK15 by the
-- deduction order TKDE01; TK12, TK13 and TK14 were sent by sale TKS01.
INSERT INTO goods_ticket (id, class_id, member_id, status, receive_time, name, is_digital, no, money, type, info, goods_id, full_money, print, send_flag, use_rule_id, start_time, end_time, source, channel, send_sales_id, send_depart_id, belong_depart_id, classify_mode, online_flag, used_time, ex_field9, create_by, create_date, del_flag) VALUES
('TK01', 'TC01', 'M001', '01', '2024-05-01 10:00:00', '满100减20券', '1', '880000000001', 2000, '2', '满100元减20元', 'TKG01', 10000, '1', '0', 'TKR01', '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'goods', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK02', 'TC02', 'M001', '01', '2024-05-01 10:00:00', '5元券', '1', '880000000002', 500, '1', '无门槛5元', 'TKG01', NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'YouZan', '0', NULL, '1001', '1001', 'goods', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK03', 'TC02', 'M001', '02', '2024-05-01 10:00:00', '5元券', '1', '880000000003', 500, '1', '无门槛5元', 'TKG01', NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'YouZan', '0', NULL, '1001', '1001', 'goods', 0, '2024-06-02 11:00:00', 'TKS04', '1', '2024-05-01 10:00:00', '0'),
('TK04', 'TC02', 'M001', '01', '2024-01-01 10:00:00', '5元券', '1', '880000000004', 500, '1', '无门槛5元', 'TKG01', NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2024-01-31 23:59:59', 'YouZan', '0', NULL, '1001', '1001', 'goods', 0, NULL, NULL, '1', '2024-01-01 10:00:00', '0'),
('TK05', 'TC03', 'M001', '01', '2024-05-01 10:00:00', '服务10元券', '1', '880000000005', 1000, '1', '服务抵10元', 'SC901', NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'service', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK06', 'TC04', 'M001', '01', '2024-05-01 10:00:00', '运费6元券', '1', '880000000006', 600, '1', '运费抵6元', NULL, NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'freight', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK07', 'TC04', 'M001', '01', '2024-05-01 10:00:00', '运费6元券', '1', '880000000007', 600, '1', '运费抵6元', NULL, NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'freight', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK08', 'TC05', 'M002', '01', '2024-05-01 10:00:00', '超级会员30元券', '1', '880000000008', 3000, '1', '开通超级会员抵30元', NULL, 0, '1', '0', 'TKR02', '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'super', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK09', 'TC06', 'M001', '01', '2024-05-01 10:00:00', '矿泉水面包兑换券', '1', '880000000009', 0, '1', '凭券兑换一件商品', NULL, NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'deduction', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK10', 'TC06', 'M001', '01', '2024-05-01 10:00:00', '矿泉水面包兑换券', '1', '880000000010', 0, '1', '凭券兑换一件商品', NULL, NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-06-30 23:59:59', 'sales', '0', NULL, '1001', '1001', 'deduction', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK11', 'TC06', 'M001', '01', '2024-05-01 10:00:00', '矿泉水面包兑换券', '1', '880000000011', 0, '1', '凭券兑换一件商品', NULL, NULL, '1', '0', NULL, '2030-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'deduction', 0, NULL, NULL, '1', '2024-05-01 10:00:00', '0'),
('TK12', 'TC07', 'M001', '02', '2024-06-01 10:00:00', '礼品卡50元', '1', '880000000012', 5000, '1', '购物赠送的礼品卡', 'TKG01', NULL, '1', '0', NULL, '2024-06-01 00:00:00', '2030-12-31 23:59:59', 'promotion', '0', 'TKS01', '1001', '1001', 'giftCoupons', 0, '2024-06-05 10:00:00', 'TKS05', '1', '2024-06-01 10:00:00', '0'),
('TK13', 'TC02', 'M001', '02', '2024-06-01 10:00:00', '5元券', '1', '880000000013', 500, '1', '无门槛5元', 'TKG01', NULL, '1', '0', NULL, '2024-06-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', 'TKS01', '1001', '1001', 'goods', 0, '2024-06-05 10:00:00', 'TKS05', '1', '2024-06-01 10:00:00', '0'),
('TK14', 'TC02', 'M001', '01', '2024-06-01 10:00:00', '5元券', '1', '880000000014', 500, '1', '无门槛5元', 'TKG01', NULL, '1', '0', NULL, '2024-06-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', 'TKS01', '1001', '1001', 'goods', 0, NULL, NULL, '1', '2024-06-01 10:00:00', '0'),
('TK15', 'TC06', 'M001', '02', '2024-05-01 10:00:00', '矿泉水面包兑换券', '1', '880000000015', 200, '1', '凭券兑换一件商品', NULL, NULL, '1', '0', NULL, '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'sales', '0', NULL, '1001', '1001', 'deduction', 0, '2024-06-10 10:00:00', 'TKDE01', '1', '2024-05-01 10:00:00', '0');

-- Promotion TKP01 (a goods package that sends one 5元券 per package) and its package TKPK01; kept
-- out of shop 1001's promotion lists (shop 9999, a rule no goods meets).
INSERT INTO sys_expr_def (id, name, expr_content, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKR09', '组合包送券', 'goodsCode.in("999999")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_promotion_base (id, code, promotion_name, promotion_type, promotion_scope, start_date, end_date, depart_ids, whole_sale, isretailsale, card_sale, level, rule_id, status, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKP01', 'PMTK01', '组合包送5元券', '15', 'goods', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '9999', '0', '1', '1', '2', 'TKR09', 'checked', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_promotion_detail (id, code, promotion_id, rules_id, goods_id, number, promotion_price, functions, priority_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKD01', 'PMTK01', 'TKP01', 'TKR09', NULL, '1', '0', 'G,7', '9', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_ticket_rel (id, promotion_id, ticket_class_id, ticket_type, package_or_ticket, number, create_by, create_date, del_flag) VALUES
('TKRL01', 'TKP01', 'TC02', 'S', 'T', 1, '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_package (id, bar_code, name, status, goods_package_count, sales_price, deal_price, create_by, create_date, del_flag) VALUES
('TKPK01', '8800000000019', '矿泉水面包组合', '1', 1, 700, 700, '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_package_detail (id, package_id, goods_id, goods_count, create_by, create_date, del_flag) VALUES
('TKPD01', 'TKPK01', 'G001', 1, '1', '2024-01-01 09:00:00', '0'),
('TKPD02', 'TKPK01', 'G002', 1, '1', '2024-01-01 09:00:00', '0');

-- Sales of M001 in shop 1001: TKS01 paid, sent TK12-TK14 (TK12, a gift card, by promotion P901 for
-- line TKS01D1); TKS02 waits for its brand coupon (BCC001, 5.00) to be frozen; TKS03 unpaid, its
-- line uses TK02; TKS04 used TK03; TKSR1 is an unpaid refund of TKS01; TKS06 waits for its brand
-- coupon BCC005, which sale TKS99 has frozen meanwhile; TKS07 is being paid with brand coupon BCC006.
INSERT INTO goods_sales (id, sales_no, ori_sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, machine_id, due_pay, real_pay, discount, pay_status, sales_status, sales_channel_id, create_by, create_date, del_flag) VALUES
('TKS01', 'TKS01', NULL, '2024-06-01 10:00:00', '1001', '1', 'M001', '2001', '100101', 950, 950, 0, '1', '1', 'POS', '2001', '2024-06-01 10:00:00', '0'),
('TKS02', 'TKS02', NULL, '2024-06-02 10:00:00', '1001', '1', 'M001', '2001', '100101', 950, 950, 0, '0', '1', 'POS', '2001', '2024-06-02 10:00:00', '0'),
('TKS03', 'TKS03', NULL, '2024-06-03 10:00:00', '1001', '1', 'M001', '2001', '100101', 50, 50, 0, '0', '1', 'POS', '2001', '2024-06-03 10:00:00', '0'),
('TKS04', 'TKS04', NULL, '2024-06-02 11:00:00', '1001', '1', 'M001', '2001', '100101', 50, 50, 0, '0', '1', 'POS', '2001', '2024-06-02 11:00:00', '0'),
('TKSR1', 'TKSR1', 'TKS01', '2024-06-06 10:00:00', '1001', '2', 'M001', '2001', '100101', -400, -400, 0, '0', '1', 'POS', '2001', '2024-06-06 10:00:00', '0'),
('TKS06', 'TKS06', NULL, '2024-06-06 11:00:00', '1001', '1', 'M001', '2001', '100101', 200, 200, 0, '0', '1', 'POS', '2001', '2024-06-06 11:00:00', '0'),
('TKS07', 'TKS07', NULL, '2024-06-07 10:00:00', '1001', '1', 'M001', '2001', '100101', 950, 950, 0, '0', '1', 'POS', '2001', '2024-06-07 10:00:00', '0');
INSERT INTO goods_sales_detail (id, sales_no, sales_id, goods_id, bar_code, goods_code, kind_id, brand_id, goods_name, sales_price, pay_price, deal_price, sales_number, ticket_id, index_id, create_by, create_date, del_flag) VALUES
('TKS01D1', 'TKS01', 'TKS01', 'G001', '6900000000017', '100001', 'K01', 'B01', '矿泉水', 200, 200, 200, 2, NULL, 'TKS01D1', '2001', '2024-06-01 10:00:00', '0'),
('TKS01D2', 'TKS01', 'TKS01', 'G002', '6900000000024', '100002', 'K02', 'B02', '全麦面包', 550, 550, 550, 1, NULL, 'TKS01D2', '2001', '2024-06-01 10:00:00', '0'),
('TKS02D1', 'TKS02', 'TKS02', 'G001', '6900000000017', '100001', 'K01', 'B01', '矿泉水', 200, 200, 200, 2, NULL, 'TKS02D1', '2001', '2024-06-02 10:00:00', '0'),
('TKS02D2', 'TKS02', 'TKS02', 'G002', '6900000000024', '100002', 'K02', 'B02', '全麦面包', 550, 550, 550, 1, NULL, 'TKS02D2', '2001', '2024-06-02 10:00:00', '0'),
('TKS03D1', 'TKS03', 'TKS03', 'G002', '6900000000024', '100002', 'K02', 'B02', '全麦面包', 550, 550, 550, 1, NULL, 'TKS03D1', '2001', '2024-06-03 10:00:00', '0'),
('TKS03D2', 'TKS03', 'TKS03', 'TKG01', '9900000000011', '990001', 'K01', 'B01', '5元券', -500, -500, -500, 1, 'TK02', 'TKS03D2', '2001', '2024-06-03 10:00:00', '0'),
('TKS04D1', 'TKS04', 'TKS04', 'G002', '6900000000024', '100002', 'K02', 'B02', '全麦面包', 550, 550, 550, 1, NULL, 'TKS04D1', '2001', '2024-06-02 11:00:00', '0'),
('TKS04D2', 'TKS04', 'TKS04', 'TKG01', '9900000000011', '990001', 'K01', 'B01', '5元券', -500, -500, -500, 1, 'TK03', 'TKS04D2', '2001', '2024-06-02 11:00:00', '0'),
('TKS06D1', 'TKS06', 'TKS06', 'G001', '6900000000017', '100001', 'K01', 'B01', '矿泉水', 200, 200, 200, 1, NULL, 'TKS06D1', '2001', '2024-06-06 11:00:00', '0'),
('TKS07D1', 'TKS07', 'TKS07', 'G001', '6900000000017', '100001', 'K01', 'B01', '矿泉水', 200, 200, 200, 2, NULL, 'TKS07D1', '2001', '2024-06-07 10:00:00', '0'),
('TKS07D2', 'TKS07', 'TKS07', 'G002', '6900000000024', '100002', 'K02', 'B02', '全麦面包', 550, 550, 550, 1, NULL, 'TKS07D2', '2001', '2024-06-07 10:00:00', '0');
INSERT INTO goods_sales_pay (id, sales_id, pay_name, pay_way, pay_status, pay_money, pay_date, pay_no, cashier, info2, info3, info4, member_id, salesdepart_id, machine_id, create_by, create_date, del_flag) VALUES
('TKS01P1', 'TKS01', '现金', 'cash', '1', 950, '2024-06-01 10:00:00', NULL, '2001', NULL, NULL, NULL, 'M001', '1001', '100101', '2001', '2024-06-01 10:00:00', '0'),
('TKS02P1', 'TKS02', '现金', 'cash', '1', 450, '2024-06-02 10:00:00', NULL, '2001', NULL, NULL, NULL, 'M001', '1001', '100101', '2001', '2024-06-02 10:00:00', '0'),
('TKS02P2', 'TKS02', '品牌券', 'brand_coupon', '0', 500, '2024-06-02 10:00:00', NULL, '2001', 'BCPAY02', 'BCC001', 'BRAND_A', 'M001', '1001', '100101', '2001', '2024-06-02 10:00:00', '0'),
('TKS06P1', 'TKS06', '品牌券', 'brand_coupon', '0', 200, '2024-06-06 11:00:00', NULL, '2001', 'BCPAY06', 'BCC005', 'BRAND_A', 'M001', '1001', '100101', '2001', '2024-06-06 11:00:00', '0'),
('TKS07P1', 'TKS07', '现金', 'cash', '1', 850, '2024-06-07 10:00:00', NULL, '2001', NULL, NULL, NULL, 'M001', '1001', '100101', '2001', '2024-06-07 10:00:00', '0'),
('TKS07P2', 'TKS07', '品牌券', 'brand_coupon', '0', 100, '2024-06-07 10:00:00', NULL, '2001', 'BCPAY07', 'BCC006', 'BRAND_C', 'M001', '1001', '100101', '2001', '2024-06-07 10:00:00', '0');
INSERT INTO goods_send_ticket_rels (id, sales_id, salesdepart_id, type, ticket_id, sales_detail_id, goods_id, sales_price, deal_price, sales_number, recycle_flag, promotion_id, create_by, create_date, del_flag) VALUES
('TKSR01', 'TKS01', '1001', 'promotion_send', 'TK12', 'TKS01D1', 'G001', 200, 200, 2, '0', 'P901', '2001', '2024-06-01 10:00:00', '0');

-- A deduction order of M001: ticket TK15 exchanged for one G001 (guide 2001).
INSERT INTO goods_sales_ticket_deduction (id, sales_date, salesdepart_id, member_id, cashier_id, guide_id, machine_id, real_pay, pay_status, sales_channel_id, sales_flag, goods_amount, ticket_amount, cycle_id, deduction_goods_type, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKDE01', '2024-06-10 10:00:00', '1001', 'M001', '2001', '2001', '100101', 0, '1', 'POS', 'INITAL', 1, 1, NULL, 'item', '2001', '2024-06-10 10:00:00', '2001', '2024-06-10 10:00:00', '0');
INSERT INTO goods_sales_ticket_deduction_detail (id, deduction_id, salesdepart_id, member_id, goods_id, sales_price, deal_price, sales_number, guide_id, ticket_id, package_bar_code, create_by, create_date, update_by, update_date, del_flag) VALUES
('TKDE01D1', 'TKDE01', '1001', 'M001', 'G001', 200, 200, 1, '2001', 'TK15', '', '2001', '2024-06-10 10:00:00', '2001', '2024-06-10 10:00:00', '0');

-- Brand coupons: BC001 (满5元减3元) is the one sale TKS02 paid with, not frozen yet; BC003 (8.5折,
-- at most 20元); BC002 needs 1000元 of goods; BC004 and BC006 are other brands'; BC005 is frozen by
-- TKS99.
INSERT INTO brand_coupon (id_value, coupon_code, coupon_name, coupon_type, brand_type, member_code, coupon_quota, start_time, end_time, instruction, amount_at, discount_type, decrease_money, discount_rate, discount_fee, status, consumer_id) VALUES
('BC001', 'BCC001', '品牌满5减3', '1', 'BRAND_A', 'M001', 300, '2024-01-01 00:00:00', '2030-06-30 23:59:59', '满5元减3元', 500, '2', 300, NULL, NULL, '0', NULL),
('BC002', 'BCC002', '品牌满1000减100', '1', 'BRAND_A', 'M001', 10000, '2024-01-01 00:00:00', '2030-06-30 23:59:59', '满1000元减100元', 100000, '2', 10000, NULL, NULL, '0', NULL),
('BC003', 'BCC003', '品牌8.5折', '2', 'BRAND_A', 'M001', 2000, '2024-01-01 00:00:00', '2029-12-31 23:59:59', '8.5折，最高减20元', 0, '1', NULL, 850, 2000, '0', NULL),
('BC004', 'BCC004', '别的品牌满5减3', '1', 'BRAND_B', 'M001', 300, '2024-01-01 00:00:00', '2030-06-30 23:59:59', '满5元减3元', 500, '2', 300, NULL, NULL, '0', NULL),
('BC005', 'BCC005', '品牌2元券', '1', 'BRAND_A', 'M001', 200, '2024-01-01 00:00:00', '2030-06-30 23:59:59', '无门槛2元', 0, '2', 200, NULL, NULL, '1', 'TKS99'),
('BC006', 'BCC006', '品牌C1元券', '1', 'BRAND_C', 'M001', 100, '2024-01-01 00:00:00', '2030-06-30 23:59:59', '无门槛1元', 0, '2', 100, NULL, NULL, '0', NULL);
INSERT INTO goods_sales_use_brand_coupon (id, coupon_no, coupon_code, coupon_name, sales_id, use_date, status, brand_source, office_id, coupon_type, member_id, start_date, end_date, coupon_desc, coupon_quota, coupon_amount, create_by, create_date, update_by, update_date, del_flag) VALUES
('C9001', 'BC001', 'BCC001', '品牌满5减3', 'TKS02', '2024-06-02 10:00:00', '0', 'BRAND_A', '1001', '1', 'M001', '2024-01-01 00:00:00', '2030-06-30 23:59:59', '满5元减3元', 300, 300, '2001', '2024-06-02 10:00:00', '2001', '2024-06-02 10:00:00', '0'),
('C9002', 'BC005', 'BCC005', '品牌2元券', 'TKS06', '2024-06-06 11:00:00', '0', 'BRAND_A', '1001', '1', 'M001', '2024-01-01 00:00:00', '2030-06-30 23:59:59', '无门槛2元', 200, 200, '2001', '2024-06-06 11:00:00', '2001', '2024-06-06 11:00:00', '0');
INSERT INTO goods_sales_use_brand_coupon_share (id, c_id, c_coupon_no, c_coupon_code, c_coupon_name, c_coupon_type, sales_id, detail_id, bar_code, goods_id, share_money, gains_loss, create_by, create_date, update_by, update_date, del_flag) VALUES
('CS9001', 'C9001', 'BC001', 'BCC001', '品牌满5减3', '1', 'TKS02', 'TKS02D1', '6900000000017', 'G001', 127, 0, '2001', '2024-06-02 10:00:00', '2001', '2024-06-02 10:00:00', '0'),
('CS9002', 'C9001', 'BC001', 'BCC001', '品牌满5减3', '1', 'TKS02', 'TKS02D2', '6900000000024', 'G002', 173, 0, '2001', '2024-06-02 10:00:00', '2001', '2024-06-02 10:00:00', '0'),
('CS9003', 'C9002', 'BC005', 'BCC005', '品牌2元券', '1', 'TKS06', 'TKS06D1', '6900000000017', 'G001', 200, 0, '2001', '2024-06-06 11:00:00', '2001', '2024-06-06 11:00:00', '0');

-- A ticket synced to YouZan: redemption code YZ880000000002 stands for ticket 880000000002.
INSERT INTO yz_ticket_sync (service, coupon_no, out_coupon_no, out_activity_id, out_open_id, out_store_id, coupon_type, denomination, create_date) VALUES
('sendTicketSynToYouZan', 'YZ880000000002', '880000000002', 'TC02', 'M0001', '1001', 1, 5, '2024-05-01 10:00:00');

-- Back office (ARM) stand-in, area "services": made-up service cards and service
-- promotions for shop 1001 (scope 'service', so the goods promotions of the shop do not list them).
-- SC901 洗车次卡 100.00 (XC), usable in office 1001, returnable in its own office only;
-- SC902 保养疗程卡 300.00 (BY), usable in shops of type 1; SC903 体验卡 50.00 (TY), usable in 1002.
-- Rules: SR901 the XC and BY cards, SR902 the TY card.
-- SPV901 (type 10, automatic): SC901 for 80.00, once per member, with a shop and a member limit.
-- SPV902 (11): 10% off the cards of SR901 from 200.00, once per member; member M910 has used it.
-- SPV903 (12): two cards of SR901 give one card of SR902 free.
-- SPV904 (11): 5% off the cards of SR901 from 100.00 with a ticket of class TCV910.
-- SPV905 (16): points exchange, 100 points a unit.

INSERT INTO ms_card_type_def (id, class_id, card_type_no, card_name, card_pay_type, card_sales_type, price, amount, gift_amount, isrefund, isgift, eff_mode, eff_date, expire_date, service_type, use_card_scope, use_shop, ret_card_scope, ret_shop, status, create_by, create_date, del_flag) VALUES
('SC901', NULL, 'XC', '洗车次卡', '2', '1', 10000, 10000, 0, '1', '0', '1', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', 'Z', '1001', 'S', NULL, '1', '1', '2024-01-01 09:00:00', '0'),
('SC902', NULL, 'BY', '保养疗程卡', '3', '1', 30000, 30000, 0, '1', '0', '1', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', 'B', '1', NULL, NULL, '1', '1', '2024-01-01 09:00:00', '0'),
('SC903', NULL, 'TY', '体验卡', '2', '1', 5000, 5000, 0, '0', '1', '1', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', 'Z', '1002', NULL, NULL, '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_expr_def (id, name, expr_content, create_by, create_date, update_by, update_date, del_flag) VALUES
('SR901', '洗车和保养', 'serviceType.in("XC,BY")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SR902', '体验卡', 'serviceType.in("TY")', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_promotion_base (id, code, promotion_name, promotion_type, promotion_scope, start_date, end_date, depart_ids, whole_sale, isretailsale, card_sale, level, rule_id, status, goods_id, number, price, discount_price, create_by, create_date, update_by, update_date, del_flag) VALUES
('SPV901', 'SPV901', '洗车卡优惠价', '10', 'service', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', NULL, 'checked', 'SC901', '1', NULL, '8000', '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SPV902', 'SPV902', '服务满200九折', '11', 'service', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'SR901', 'checked', NULL, NULL, 20000, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SPV903', 'SPV903', '买二送体验卡', '12', 'service', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'SR901', 'checked', NULL, '2', NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SPV904', 'SPV904', '服务券满100九五折', '11', 'service', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'SR901', 'checked', NULL, NULL, 10000, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SPV905', 'SPV905', '服务积分换购', '16', 'service', '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1001', '0', '1', '1', '2', 'SR901', 'checked', NULL, NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_promotion_detail (id, code, promotion_id, rules_id, goods_id, number, promotion_price, discount, functions, priority_id, isticket, point_ratio, limit_num, create_by, create_date, update_by, update_date, del_flag) VALUES
('SDV901', 'SPV901', 'SPV901', NULL, NULL, NULL, NULL, NULL, '3', '1', NULL, NULL, 1, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SDV902', 'SPV902', 'SPV902', NULL, NULL, NULL, NULL, 0.9, NULL, '2', NULL, NULL, 1, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SDV903', 'SPV903', 'SPV903', 'SR902', NULL, '1', '0', NULL, NULL, '3', NULL, NULL, 0, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SDV904', 'SPV904', 'SPV904', NULL, NULL, NULL, NULL, 0.95, NULL, '4', '1', NULL, 0, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0'),
('SDV905', 'SPV905', 'SPV905', NULL, NULL, NULL, NULL, NULL, NULL, '5', NULL, 100, 0, '1', '2024-01-01 09:00:00', '1', '2024-01-01 09:00:00', '0');

-- SPV901's limits for SC901: 50 in shop 1001 (40 left), 2 a member
INSERT INTO goods_promotion_gift (id, promotion_id, shop_id, goods_id, type, status, gift_maxnum, gift_maxnum_balance, create_by, create_date, del_flag) VALUES
('LV901', 'SPV901', '1001', 'SC901', '1', 'effect', 50, 40, '1', '2024-01-01 09:00:00', '0'),
('LV902', 'SPV901', NULL, 'SC901', 'member', 'effect', 2, 2, '1', '2024-01-01 09:00:00', '0');

-- Member M910 (500 points) bought SC901 and SC902 in service sale SSV0901 with SPV901 and SPV902.
INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, balance, remain_point_amount, total_point_amount, create_by, create_date, del_flag) VALUES
('M910', 'M0910', 'VC0910', 'L1', '服务会员', '1', '13900000910', '1', '1001', '1', 0, 500.00, 500.00, '1', '2024-01-01 09:00:00', '0');

INSERT INTO service_sales_promotion (id, service_sales_no, service_detail_id, member_id, card_id, promotion_id, price, transaction_price, discount_price, card_number, share_flag, create_by, create_date, del_flag) VALUES
('SSPV901', 'SSV0901', 'SSDV901', 'M910', 'SC901', 'SPV901', 10000, 8000, 2000, 1, '1', '2001', '2024-06-01 10:00:00', '0'),
('SSPV902', 'SSV0901', 'SSDV902', 'M910', 'SC902', 'SPV902', 30000, 27000, 3000, 1, NULL, '2001', '2024-06-01 10:00:00', '0');

-- Tickets of class TCV910 may be used for SPV904: SVT0000001 is usable, SVT0000002 used.
INSERT INTO goods_ticket_classify (id, no, name, type, money, is_digital, start_time, end_time, status, create_by, create_date, del_flag) VALUES
('TCV910', 'TCV910', '服务优惠券', '1', 0, '1', '2024-01-01 00:00:00', '2099-12-31 23:59:59', 'checked', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_ticket (id, class_id, member_id, status, name, is_digital, no, money, start_time, end_time, create_by, create_date, del_flag) VALUES
('TV911', 'TCV910', 'M910', '01', '服务优惠券', '1', 'SVT0000001', 0, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', '2024-01-01 09:00:00', '0'),
('TV912', 'TCV910', 'M910', '02', '服务优惠券', '1', 'SVT0000002', 0, '2024-01-01 00:00:00', '2099-12-31 23:59:59', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_ticket_rel (id, promotion_id, ticket_class_id, ticket_type, package_or_ticket, number, create_by, create_date, del_flag) VALUES
('TRV910', 'SPV904', 'TCV910', 'U', 'T', 1, '1', '2024-01-01 09:00:00', '0');

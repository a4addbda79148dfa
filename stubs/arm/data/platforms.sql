-- Back office (ARM) stand-in, area "platforms", on the base data of data/start.sql (shop 1001, cashier
-- 2001, terminal 100102). Money in cents, except the platforms' voucher amounts (grp_ext_voucher), in yuan as they give them.

-- Bottom codes: a code may not be sold twice (every shop); shop 1002 also checks the codes of goods given back (security
-- codes on, a refund, deposit or exchange must give the codes of the original sale back). Links of brand TN920 are read
-- for the goods they name.
INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by, create_date, del_flag) VALUES
('PFC01', '1002', 'arm-pos.properties', 'security.code.flag', 'true', '防伪码校验', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PFC02', '1002', 'arm-pos.properties', 'refund.need.bottom.code', 'strong', '退货录入防伪码', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PFC03', '*', 'arm-pos.properties', 'check.repeat.bottom.code', 'true', '防伪码重复校验', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PFC04', '*', 'arm-pos.properties', 'scan.logistics.code.sales.tenant', 'TN920', '物流码扫码销售品牌', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0');

-- Two tins of milk powder whose codes the brands check: 奶粉A of brand merchant BM920 (tenant TN920, a code that fails is
-- refused: STRONG), 奶粉B of BM921 (tenant TN921, a code that fails may be sold after a warning: WEAK).
INSERT INTO goods_kind (id, code, kind_name, parent_kind_id, status, create_by, create_date, del_flag) VALUES
('KPF', 'PF01', '奶粉', '0', '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_brand (id, code, brand_name, create_by, create_date, del_flag) VALUES
('BPF', 'PF', '飞羊', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_base (id, code, name, bar_code, kind_id, brand_id, purchase_price, sales_price, member_price, min_price, status, unit, main_way, manage_mode, create_by, create_date, del_flag) VALUES
('GPF01', 'PF0001', '奶粉A', '6900000092016', 'KPF', 'BPF', 15000, 25800, 24800, 20000, '1', '罐', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPF02', 'PF0002', '奶粉B', '6900000092023', 'KPF', 'BPF', 12000, 19800, 18800, 15000, '1', '罐', '1', '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_detail (id, code, goods_id, name, bar_code, stock_unit, manage_mode, main_way, status, create_by, create_date, del_flag) VALUES
('GPF01', 'PF0001', 'GPF01', '奶粉A', '6900000092016', '罐', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPF02', 'PF0002', 'GPF02', '奶粉B', '6900000092023', '罐', '1', '1', '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO goods_inv_ctrl (id, office_id, goods_id, quantity, check_salesid, update_date, policy_level, checked, manage_mode, del_flag) VALUES
('IPF01', '1001', 'GPF01', 20, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0'),
('IPF02', '1001', 'GPF02', 12, NULL, '2024-01-01 09:00:00', 1, '1', '1', '0');

-- The brands' rules: codes of 10 capitals or digits, 0000000000 a special code sold without a check.
INSERT INTO prm_rule_dispatch_content (id, tenant_id, brand_merchant_id, shop_ids, content, check_bottom_code, check_regular_expression, special_bottom_code, verify_mode, create_by, create_date, del_flag) VALUES
('PRD920', 'TN920', 'BM920', '*', '{"ruleType":"longTerm","businessScope":["sales","refund"],"goodsIdList":["GPF01"]}', '1', '[A-Z0-9]{10}', '0000000000', 'STRONG', '1', '2024-01-01 09:00:00', '0'),
('PRD921', 'TN921', 'BM921', '1001,1002', '{"ruleType":"longTerm","businessScope":["sales"],"goodsIdList":["GPF02"]}', '1', '[A-Z0-9]{10}', NULL, 'WEAK', '1', '2024-01-01 09:00:00', '0');
INSERT INTO bottom_code_validity_config (id, office_id, brand_merchant_id, config_key, config_value, create_by, create_date, del_flag) VALUES
('BCV920', '*', 'BM920', 'bottom_code_validity', 'STRONG', '1', '2024-01-01 09:00:00', '0'),
('BCV921', '*', 'BM921', 'bottom_code_validity', 'WEAK', '1', '2024-01-01 09:00:00', '0');

-- The codes the brands printed; the security code of BC92000001 is S92000001 (kept as its sha-256).
INSERT INTO bm_logistics_code (id, tenant_id, logistics_code, security_code, goods_bar_code, goods_name, product_code, product_date, dealer_code, dealer_name, create_by, create_date, del_flag) VALUES
('BL920001', 'TN920', 'BC92000001', sha2('S92000001', 256), '6900000092016', '奶粉A', 'FY', '2024-03-01 00:00:00', 'DL01', '华北经销商', '1', '2024-03-01 09:00:00', '0'),
('BL920002', 'TN920', 'BC92000002', sha2('S92000002', 256), '6900000092016', '奶粉A', 'FY', '2024-03-01 00:00:00', 'DL01', '华北经销商', '1', '2024-03-01 09:00:00', '0'),
('BL920003', 'TN920', 'BC92000003', sha2('S92000003', 256), '6900000092016', '奶粉A', 'FY', '2024-03-01 00:00:00', 'DL01', '华北经销商', '1', '2024-03-01 09:00:00', '0'),
('BL921001', 'TN921', 'BC92100001', sha2('S92100001', 256), '6900000092023', '奶粉B', 'FY', '2024-03-01 00:00:00', 'DL01', '华北经销商', '1', '2024-03-01 09:00:00', '0');
-- A code only the supplier system (SRM) knows.
INSERT INTO srm_material_logistics_code (id, tenant_id, logistics_code, security_code, goods_bar_code, goods_name, product_code, product_date, create_by, create_date, del_flag) VALUES
('SM920001', 'TN920', 'MC92000009', sha2('S92000009', 256), '6900000092016', '奶粉A', 'FY', '2024-03-01 00:00:00', '1', '2024-03-01 09:00:00', '0');
-- Brand TN920: links from its scan host name it, its codes are looked up in SRM too.
INSERT INTO srm_brand_config (id, brand_tenant_id, brand_tenant_name, item_name, item_key, item_value, ext4, usable, create_by, create_date, del_flag) VALUES
('SBC920', 'TN920', '飞羊', '物流码截取', 'logistics_code_split', 'scan.brand.example', 'function getLogisticsCode(itemValue, input) { var i = input.lastIndexOf("/"); return i < 0 ? input : input.substring(i + 1); }', '1', '1', '2024-01-01 09:00:00', '0'),
('SBC921', 'TN920', '飞羊', '功能列表', 'function_list', 'material_goods', NULL, '1', '1', '2024-01-01 09:00:00', '0');
INSERT INTO sys_rule_content (id, rule_key, rule_name, rule_content, create_by, create_date, del_flag) VALUES
('SRC920', 'bottom_code_split', '物流码截取', 'function getBottomCode(map) { var s = map.securityCode; var i = s.indexOf("code="); return i < 0 ? s : s.substring(i + 5).toUpperCase(); }', '1', '2024-01-01 09:00:00', '0');

-- A sale of 奶粉A with the codes BC92000001 and BC92000002, the first already refunded.
INSERT INTO goods_sales (id, sales_no, sales_date, salesdepart_id, sales_type, member_id, cashier_id, machine_id, due_pay, real_pay, discount, received_money, sales_status, pay_status, company_id, create_by, create_date, del_flag) VALUES
('SPF0001', 'SPF0001', '2024-06-01 10:00:00', '1001', '1', NULL, '2001', '100102', 51600, 51600, 0, 51600, '1', '1', '1', '2001', '2024-06-01 10:00:00', '0'),
('SPF0002', 'SPF0002', '2024-06-02 10:00:00', '1001', '2', NULL, '2001', '100102', -25800, -25800, 0, -25800, '1', '1', '1', '2001', '2024-06-02 10:00:00', '0');
UPDATE goods_sales SET ori_sales_no = 'SPF0001' WHERE id = 'SPF0002';
INSERT INTO goods_sales_detail (id, sales_id, sales_no, bar_code, goods_id, sales_price, pay_price, deal_price, sales_number, sales_status, create_by, create_date, del_flag) VALUES
('DPF0001', 'SPF0001', 'SPF0001', '6900000092016', 'GPF01', 25800, 25800, 25800, 2, '1', '2001', '2024-06-01 10:00:00', '0'),
('DPF0002', 'SPF0002', 'SPF0002', '6900000092016', 'GPF01', 25800, 25800, 25800, -1, '1', '2001', '2024-06-02 10:00:00', '0');
INSERT INTO goods_sales_detail_extend (id, sales_no, sales_id, sales_detail_id, security_code, goods_id, goods_name, type, order_type, record_flag, ori_sales_no, ori_detail_id, create_by, create_date, del_flag) VALUES
('EPF0001', 'SPF0001', 'SPF0001', 'DPF0001', 'BC92000001', 'GPF01', '奶粉A', 'securitycode', 'sales', 1, NULL, NULL, '2001', '2024-06-01 10:00:00', '0'),
('EPF0002', 'SPF0001', 'SPF0001', 'DPF0001', 'BC92000002', 'GPF01', '奶粉A', 'securitycode', 'sales', 1, NULL, NULL, '2001', '2024-06-01 10:00:00', '0'),
('EPF0003', 'SPF0002', 'SPF0002', 'DPF0002', 'BC92000001', 'GPF01', '奶粉A', 'securitycode', 'refund', -1, 'SPF0001', 'DPF0001', '2001', '2024-06-02 10:00:00', '0');

-- A held sale (挂单) of two tins of 奶粉A with the codes BC92000002 (sold in SPF0001) and BC92000003.
INSERT INTO tmp_goods_sales_detail_extend (id, sales_id, sales_detail_id, security_code, cashier_id, machine_id, goods_id, type, number, create_by, create_date, del_flag) VALUES
('TEPF0001', 'TSPF0001', 'TDPF0001', 'BC92000002', '2001', '100102', 'GPF01', 'securitycode', '1', '2001', '2024-06-03 10:00:00', '0'),
('TEPF0002', 'TSPF0001', 'TDPF0001', 'BC92000003', '2001', '100102', 'GPF01', 'securitycode', '1', '2001', '2024-06-03 10:00:00', '0');

-- ---------------------------------------------------------------- group-buy vouchers
INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, balance, remain_point_amount, total_point_amount, create_by, create_date, del_flag) VALUES
('MPF01', 'MPF01', 'VCPF01', 'L1', '团购会员', '2', '13900009201', '1', '1001', '1', 0, 0.00, 0.00, '1', '2024-01-01 09:00:00', '0');

-- The ticket class a voucher gives: 10 yuan off without a threshold, a class of the partner system (PRM).
INSERT INTO goods_ticket_classify (id, no, name, classify_mode, type, money_mode, money_change, money, is_discount, info, is_digital, start_time, end_time, send_flag, member_send_num, status, manage_source, create_by, create_date, del_flag) VALUES
('TCPF01', 'TPF01', '团购10元券', 'goods', '1', '0', '1', 1000, '0', '团购核销赠送，无门槛10元', '1', '2024-01-01 00:00:00', '2030-12-31 23:59:59', '0', 0, 'checked', 'prm', '1', '2024-01-01 09:00:00', '0');

-- The products: a 10 yuan ticket and a tin of 奶粉A on 抖音, the same ticket on 美团 (at most 2 per member).
INSERT INTO grp_ext_prod_def (id, platform_type, entity_type, entity_sub_type, entity_def_id, ext_product_id, ext_product_type, ext_product_name, ext_sku_id, ext_sku_name, ex_field1, ex_field2, status, number, create_by, create_date, del_flag) VALUES
('GP920T', '01', 'T', 'T', 'TCPF01', 'DYP9201', '1', '抖音团购10元券', 'DYS9201', '10元券', NULL, NULL, '1', NULL, '1', '2024-01-01 09:00:00', '0'),
('GP920G', '01', 'G', 'G', 'GPF01', 'DYP9202', '1', '抖音团购奶粉A', 'DYS9202', '奶粉A一罐', NULL, NULL, '1', 1, '1', '2024-01-01 09:00:00', '0'),
('GP921T', '02', 'T', 'T', 'TCPF01', 'MTP9211', '1', '美团团购10元券', 'MTS9211', '10元券', NULL, 2, '1', NULL, '1', '2024-01-01 09:00:00', '0');

-- How the platforms' errors show.
INSERT INTO grp_ext_error_msg (id, type, code, message, status, unified_message, use_unified_message, create_by, create_date, del_flag) VALUES
('GEM01', 'douGroup', '1001', '券码不存在', '0', '该团购券不可用，请核对券码', '1', '1', '2024-01-01 09:00:00', '0'),
('GEM03', 'douGroup', '1002', '券码已使用', '0', NULL, '0', '1', '2024-01-01 09:00:00', '0'),
('GEM02', 'douGroup', '2001', '平台处理中', '1', NULL, '0', '1', '2024-01-01 09:00:00', '0');

-- The vouchers the platforms sold. Order DY-ORDER-1 (code 880000000001): two unused vouchers of the ticket product.
-- DY-ORDER-2: a voucher of 奶粉A. DY-ORDER-3: the platform verified it but the terminal never heard (exchange EX920001);
-- DY-ORDER-4: the platform never verified it (exchange EX920002). DY-ORDER-5: verified (exchange EX920005).
-- DY-ORDER-6: a voucher of 奶粉A the platform verified, the terminal never heard (exchange EX920006). DY-ORDER-9 (code
-- 880000000007): two unused vouchers of the ticket product; DY-ORDER-10 (code 880000000008): two unused vouchers of 奶粉A.
INSERT INTO grp_ext_voucher (id, platform_type, verify_code, order_id, prod_def_id, encrypted_code, pre_certificate_id, certificate_id, serial_number, times_count, original_amount, list_market_amount, pay_amount, merchant_ticket_amount, payment_discount_amount, platform_discount_amount, coupon_pay_amount, real_pay_amount, status, verify_id, exchange_id, office_id, verify_date, deal_id, group_deal_id) VALUES
('V920001', '01', '880000000001', 'DY-ORDER-1', 'GP920T', 'ENC-DY-0001', 'PC-DY-0001', NULL, NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '1', NULL, NULL, NULL, NULL, 'DYS9201', 'DYP9201'),
('V920002', '01', '880000000001', 'DY-ORDER-1', 'GP920T', 'ENC-DY-0002', 'PC-DY-0002', NULL, NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '1', NULL, NULL, NULL, NULL, 'DYS9201', 'DYP9201'),
('V920003', '01', '880000000002', 'DY-ORDER-2', 'GP920G', 'ENC-DY-0005', 'PC-DY-0005', NULL, NULL, NULL, 258, 258, 199, 0, 0, 59, 0, 199, '1', NULL, NULL, NULL, NULL, 'DYS9202', 'DYP9202'),
('V920004', '01', '880000000003', 'DY-ORDER-3', 'GP920T', 'ENC-DY-0003', 'PC-DY-0003', 'CT-DY-0003', NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '2', 'VF-DY-0003', 'EX920001', '1001', NOW(), 'DYS9201', 'DYP9201'),
('V920005', '01', '880000000004', 'DY-ORDER-4', 'GP920T', 'ENC-DY-0004', 'PC-DY-0004', NULL, NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '1', NULL, NULL, NULL, NULL, 'DYS9201', 'DYP9201'),
('V920006', '01', '880000000005', 'DY-ORDER-5', 'GP920T', 'ENC-DY-0006', 'PC-DY-0006', 'CT-DY-0006', NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '2', 'VF-DY-0006', 'EX920005', '1001', NOW(), 'DYS9201', 'DYP9201'),
('V920007', '01', '880000000006', 'DY-ORDER-6', 'GP920G', 'ENC-DY-0009', 'PC-DY-0009', 'CT-DY-0009', NULL, NULL, 258, 258, 199, 0, 0, 59, 0, 199, '2', 'VF-DY-0009', 'EX920006', '1001', NOW(), 'DYS9202', 'DYP9202'),
('V920008', '01', '880000000007', 'DY-ORDER-9', 'GP920T', 'ENC-DY-0010', 'PC-DY-0010', NULL, NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '1', NULL, NULL, NULL, NULL, 'DYS9201', 'DYP9201'),
('V920009', '01', '880000000007', 'DY-ORDER-9', 'GP920T', 'ENC-DY-0011', 'PC-DY-0011', NULL, NULL, NULL, 10, 12, 8, 0, 0, 2, 0, 8, '1', NULL, NULL, NULL, NULL, 'DYS9201', 'DYP9201'),
('V920010', '01', '880000000008', 'DY-ORDER-10', 'GP920G', 'ENC-DY-0012', 'PC-DY-0012', NULL, NULL, NULL, 258, 258, 199, 0, 0, 59, 0, 199, '1', NULL, NULL, NULL, NULL, 'DYS9202', 'DYP9202'),
('V920011', '01', '880000000008', 'DY-ORDER-10', 'GP920G', 'ENC-DY-0013', 'PC-DY-0013', NULL, NULL, NULL, 258, 258, 199, 0, 0, 59, 0, 199, '1', NULL, NULL, NULL, NULL, 'DYS9202', 'DYP9202');

-- The exchanges of shop 1001 today: three still verifying (EX920001, EX920002 tickets, EX920006 a tin of 奶粉A), two failed
-- (EX920003 on this terminal, EX920004 on another), one verified that gave a ticket (EX920005).
INSERT INTO grp_ext_prod_exchange (id, member_id, platform_type, prod_def_id, entity_type, entity_sub_type, entity_def_id, bill_id, ext_verify_id, ext_certificate_id, ext_precertificate_id, ext_encrypted_code, ext_original_amount, ext_list_market_amount, ext_pay_amount, ext_merchant_ticket_amount, ext_payment_discount_amount, ext_platform_discount_amount, ext_coupon_pay_amount, ext_real_pay_amount, status, machine_id, verify_by, verify_date, verify_office_id, ex_field1, order_id, sales_channel_id, bill_source, fail_code, fail_reason, create_by, create_date, update_by, update_date, del_flag) VALUES
('EX920001', 'MPF01', '01', 'GP920T', 'T', 'T', 'TCPF01', NULL, NULL, NULL, 'PC-DY-0003', 'ENC-DY-0003', 1000, 1200, 800, 0, 0, 200, 0, 800, '1', '100102', '2001', NOW(), '1001', NULL, 'DY-ORDER-3', 'POS', '', '2001', '平台处理中', '2001', NOW(), '2001', NOW(), '0'),
('EX920002', 'MPF01', '01', 'GP920T', 'T', 'T', 'TCPF01', NULL, NULL, NULL, 'PC-DY-0004', 'ENC-DY-0004', 1000, 1200, 800, 0, 0, 200, 0, 800, '1', '100102', '2001', NOW(), '1001', NULL, 'DY-ORDER-4', 'POS', '', '2001', '平台处理中', '2001', NOW(), '2001', NOW(), '0'),
('EX920003', 'MPF01', '01', 'GP920T', 'T', 'T', 'TCPF01', NULL, NULL, NULL, 'PC-DY-0007', 'ENC-DY-0007', 1000, 1200, 800, 0, 0, 200, 0, 800, '5', '100102', '2001', NOW(), '1001', NULL, 'DY-ORDER-7', 'POS', '', '1001', '该团购券不可用，请核对券码', '2001', NOW(), '2001', NOW(), '0'),
('EX920004', 'MPF01', '01', 'GP920T', 'T', 'T', 'TCPF01', NULL, NULL, NULL, 'PC-DY-0008', 'ENC-DY-0008', 1000, 1200, 800, 0, 0, 200, 0, 800, '5', '100101', '2002', NOW(), '1001', NULL, 'DY-ORDER-8', 'POS', '', '1001', '该团购券不可用，请核对券码', '2002', NOW(), '2002', NOW(), '0'),
('EX920005', 'MPF01', '01', 'GP920T', 'T', 'T', 'TCPF01', NULL, 'VF-DY-0006', 'CT-DY-0006', 'PC-DY-0006', 'ENC-DY-0006', 1000, 1200, 800, 0, 0, 200, 0, 800, '2', '100102', '2001', NOW(), '1001', '2001', 'DY-ORDER-5', 'POS', '', NULL, NULL, '2001', NOW(), '2001', NOW(), '0'),
('EX920006', 'MPF01', '01', 'GP920G', 'G', 'G', 'GPF01', NULL, NULL, NULL, 'PC-DY-0009', 'ENC-DY-0009', 25800, 25800, 19900, 0, 0, 5900, 0, 19900, '1', '100102', '2001', NOW(), '1001', NULL, 'DY-ORDER-6', 'POS', '', '2001', '平台处理中', '2001', NOW(), '2001', NOW(), '0');
INSERT INTO grp_ext_prod_exchange_detail (id, exchange_id, member_id, platform_type, entity_type, entity_sub_type, entity_def_id, entity_id, bill_id, bill_detail_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('EXD920003', 'EX920003', 'MPF01', '01', 'T', 'T', 'TCPF01', NULL, NULL, NULL, '2001', NOW(), '2001', NOW(), '0'),
('EXD920005', 'EX920005', 'MPF01', '01', 'T', 'T', 'TCPF01', 'TKPF00000051', NULL, NULL, '2001', NOW(), '2001', NOW(), '0'),
('EXD920006', 'EX920006', 'MPF01', '01', 'G', 'G', 'GPF01', NULL, NULL, NULL, '2001', NOW(), '2001', NOW(), '0');
UPDATE grp_ext_prod_exchange_detail SET ex_field1 = '1' WHERE id = 'EXD920006';
INSERT INTO goods_ticket (id, class_id, member_id, status, receive_time, name, is_digital, no, money, type, info, start_time, end_time, source, send_sales_id, send_depart_id, belong_depart_id, classify_mode, online_flag, ex_field10, create_by, create_date, update_by, update_date, remarks, del_flag) VALUES
('TKPF00000051', 'TCPF01', 'MPF01', '01', NOW(), '团购10元券', '1', '920000000051', 1000, '1', '团购核销赠送，无门槛10元', '2024-01-01 00:00:00', '2030-12-31 23:59:59', 'douGroup', 'EX920005', '1001', '1001', 'goods', 0, '800', '2001', NOW(), '2001', NOW(), '抖音团购核销', '0');
INSERT INTO grp_ext_prod_exchange_record (id, exchange_id, bill_id, sales_type, entity_type, due_pay, real_pay, member_id, exchange_source_code, exchange_source_name, office_id, ex_field1, refund_guide_id, create_by, create_date, update_by, update_date, del_flag) VALUES
('ER920005', 'EX920005', NULL, '1', 'T', 800, 800, 'MPF01', 'TPF01', '团购10元券', '1001', '2001', NULL, '2001', NOW(), '2001', NOW(), '0');

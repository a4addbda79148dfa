-- Back office (ARM) stand-in, area "payments": the pay ways of the online
-- channels and card terminals (sys_office_config arm-shop.pay.type, channel in ext6), where the
-- payment gateway stand-in answers and shop 1001's merchant code there (arm-shop.pay.param), how
-- often the POS asks again for a payment still waiting (pos.repeat.*), and the pay configurations of
-- the shops. Money in cents.

INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext6, ext9, create_by, create_date, del_flag) VALUES
('PY01', '*', 'arm-shop.pay.type', 'gateway_wxpay', 'gateway_wxpay', '微信(支付网关)', 'string', '1', 'online', 'PAY_GATEWAY', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY02', '*', 'arm-shop.pay.type', 'tl_scanpay', 'tl_scanpay', '通联扫码', 'string', '1', 'online', 'TLPAY', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY03', '*', 'arm-shop.pay.type', 'my_scanpay', 'my_scanpay', 'M云扫码', 'string', '1', 'online', 'mypay', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY04', '*', 'arm-shop.pay.type', 'yl_scanpay', 'yl_scanpay', '银联扫码', 'string', '1', 'online', 'YLPAY', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY05', '*', 'arm-shop.pay.type', 'bank_icbc', 'bank_icbc', '工行刷卡', 'string', '1', 'online', 'MISPOSPAY', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY06', '*', 'arm-shop.pay.type', 'bank_icbc_rob', 'bank_icbc_rob', '工行刷卡(公众平台)', 'string', '1', 'online', 'MISPAYROB', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY07', '*', 'arm-shop.pay.type', 'bank_icbc_zj', 'bank_icbc_zj', '工行刷卡(浙江)', 'string', '1', 'online', 'MISPOSPAYZJ', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY08', '*', 'arm-shop.pay.type', 'wxpay_icbc_zj', 'wxpay_icbc_zj', '工行扫码(浙江)', 'string', '1', 'online', 'MISPOSPAYZJ', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY09', '*', 'arm-shop.pay.type', 'bank_ccb', 'bank_ccb', '建行刷卡', 'string', '1', 'online', 'LANDICCB', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY10', '*', 'arm-shop.pay.type', 'wxpay_ccb', 'wxpay_ccb', '建行扫码', 'string', '1', 'online', 'LANDICCB', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY11', '*', 'arm-shop.pay.type', 'bank_ums', 'bank_ums', '银联刷卡', 'string', '1', 'online', 'YLPOSPAY', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY12', '*', 'arm-shop.pay.type', 'bank_ums_sd', 'bank_ums_sd', '银联刷卡(山东)', 'string', '1', 'online', 'YLPOSPAYSD', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY13', '*', 'arm-shop.pay.type', 'bank_ums_gz', 'bank_ums_gz', '银联刷卡(广州)', 'string', '1', 'online', 'YLPOSPAYGZ', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY14', '*', 'arm-shop.pay.type', 'wxpay_ums_gz', 'wxpay_ums_gz', '银联扫码(广州)', 'string', '1', 'online', 'YLPOSPAYGZ', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY15', '*', 'arm-shop.pay.type', 'bank_allinpay', 'bank_allinpay', '通联刷卡', 'string', '1', 'online', 'ALLINPAYMISPOS', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY16', '*', 'arm-shop.pay.type', 'wxpay_allinpay', 'wxpay_allinpay', '通联扫码', 'string', '1', 'online', 'ALLINPAYMISPOS', NULL, '1', '2024-01-01 09:00:00', '0'),
('PY20', '*', 'arm-shop.pay.param', 'pos.pay.gateway.url', 'http://127.0.0.1:18080/paygate', '支付网关地址', 'string', '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PY21', '1001', 'arm-shop.pay.param', 'pos.pay.gateway.merchant.code', 'M1001', '支付网关商户号', 'string', '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PY22', '*', 'arm-pos.properties', 'pos.repeat.times', '3', '支付结果查询次数', 'string', '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PY23', '*', 'arm-pos.properties', 'pos.repeat.interval.time', '1', '支付结果查询间隔(秒)', 'string', '1', NULL, NULL, NULL, '1', '2024-01-01 09:00:00', '0');

-- Pay configurations: PC01 for self-checkout in shop 1001 only, PC02 for the other sales of all
-- shops (two pay ways), PC03 no longer valid.
INSERT INTO goods_sales_pay_config (id, no, name, valid_sales_type, valid_shop_id, status, backtrack_mode, special_pay_way, create_by, create_date, del_flag) VALUES
('PC01', 'PC001', '自助结算退款', '1', '1', '0', '1', '0', '1', '2024-01-01 09:00:00', '0'),
('PC02', 'PC002', '门店销售退款', '2', '0', '0', '0', '1', '1', '2024-01-01 09:00:00', '0'),
('PC03', 'PC000', '停用的退款配置', '1,2', '0', '1', '0', '0', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_sales_pay_config_shop (id, pay_config_id, shop_id) VALUES
('PCS1', 'PC01', '1001');

INSERT INTO goods_sales_pay_config_detail (id, pay_config_id, pay_way, use_return_pay_way, default_return_pay_way, create_by, create_date, del_flag) VALUES
('PCD1', 'PC01', 'gateway_wxpay', '1', 'gateway_wxpay', '1', '2024-01-01 09:00:00', '0'),
('PCD2', 'PC02', 'gateway_wxpay', '1', 'gateway_wxpay', '1', '2024-01-01 09:00:00', '0'),
('PCD3', 'PC02', 'bank_icbc', '0', 'cash', '1', '2024-01-01 09:00:00', '0'),
('PCD4', 'PC03', 'cash', '0', 'cash', '1', '2024-01-01 09:00:00', '0');

-- Back office (ARM) stand-in, area "printing". Money in cents.
-- Price labels: brand BPR (标签测试) with juice GPR01 (3.50, member 3.20), crackers GPR02 (6.00, member
-- 5.50; shop 1001 sells it at 5.80, member 5.30) and tea GPR03, stopped (status 4: no label is printed).
-- Label templates (arm-pos.label.print): custPrint, one 60 x 40 mm label a page; preset.a4, A4 sheets of
-- 3 x 7 labels of 65 x 38 mm (sizes in 0.1 mm, dropsize in px of the designer).
-- POP posters (pop_data): import IMP202406 for every shop, water (one offer) and bread (two offers);
-- import IMP202407 for shop 1002, crackers with three offers (no template for three offers here).
-- POP templates (arm-pos.pop.print) for one and two offers, landscape base (840 x 595 points).
-- Object store: the clients reach the stand-in at 127.0.0.1:18090 (huawei: the OBS client for
-- uploadFileOss and downloadFileOss), tenant pr, bucket pos-files.
-- Notices and SMS codes: member MPR1, mobile 13900009191.

INSERT INTO goods_brand (id, code, brand_name, create_by, create_date, del_flag) VALUES
('BPR', 'PR', '标签测试', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_base (id, code, name, bar_code, kind_id, brand_id, region_id, modal_id, purchase_price, sales_price, member_price, min_price, status, unit, main_way, manage_mode, create_by, create_date, del_flag) VALUES
('GPR01', 'PR0001', '橙汁', '6900000019011', 'K01', 'BPR', '浙江', '1L', 200, 350, 320, 300, '1', '盒', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPR02', 'PR0002', '苏打饼干', '6900000019028', 'K02', 'BPR', '广东', '400g', 350, 600, 550, 500, '1', '袋', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPR03', 'PR0003', '绿茶', '6900000019035', 'K01', 'BPR', '福建', '500ml', 150, 300, 280, 250, '4', '瓶', '1', '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_detail (id, code, goods_id, name, bar_code, stock_unit, manage_mode, main_way, status, create_by, create_date, del_flag) VALUES
('GPR01', 'PR0001', 'GPR01', '橙汁', '6900000019011', '盒', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPR02', 'PR0002', 'GPR02', '苏打饼干', '6900000019028', '袋', '1', '1', '1', '1', '2024-01-01 09:00:00', '0'),
('GPR03', 'PR0003', 'GPR03', '绿茶', '6900000019035', '瓶', '1', '1', '4', '1', '2024-01-01 09:00:00', '0');

INSERT INTO goods_dept_specials (id, office_id, goods_id, special_sales_price, special_ms_price, special_status, create_by, create_date, del_flag) VALUES
('SPR02', '1001', 'GPR02', 580, 530, '1', '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_office_config (id, office_id, category, item_key, item_value, item_name, data_type, useable, ext1, ext9, create_by, create_date, del_flag) VALUES
('PRC01', '*', 'arm-pos.label.print', 'priceLable.print.tpl.items', '[{"id":"custPrint","name":"自定义模板"},{"id":"priceLable.print.tpl.preset.a4","name":"A4 3X7"}]', '价签模板列表', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PRC02', '*', 'arm-pos.label.print', 'priceLable.print.tpl.cust', '{"labelType":"custPrint","printType":"normal","areaSize":{"width":600,"height":400},"btnList":{
"name":{"key":"name","name":"品名","type":"string","x":30,"y":60,"fontSize":40,"fontWeight":"true","dropsize":{"w":"540px","h":"60px"}},
"unit":{"key":"unit","name":"单位","type":"string","x":30,"y":120,"fontSize":30},
"modalId":{"key":"modalId","name":"规格","type":"string","x":300,"y":120,"fontSize":30},
"salesPrice":{"key":"salesPrice","name":"零售价","type":"long","x":30,"y":180,"fontSize":34,"fontWeight":"true"},
"memberPrice":{"key":"memberPrice","name":"会员价","type":"long","x":300,"y":180,"fontSize":34,"fontWeight":"true"},
"barCode":{"key":"barCode","name":"条码","type":"barcode-1","x":30,"y":210,"fontSize":30,"dropsize":{"w":"300px","h":"120px"}},
"tailTag":{"key":"tailTag","name":"","type":"string","x":30,"y":385,"fontSize":22}}}', '自定义价签模板', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PRC03', '*', 'arm-pos.label.print', 'priceLable.print.tpl.preset.a4', '{"labelType":"priceLable.print.tpl.preset.a4","printType":"simple","areaSize":{"width":650,"height":380},
"printInfo":{"printType":"multiple","row":"7","col":"3","pageWidth":"210","pageHeight":"297","left":"5","top":"15"},"btnList":{
"name":{"key":"name","name":"品名","type":"string","x":40,"y":60,"fontSize":40,"fontWeight":"true","dropsize":{"w":"560px","h":"60px"}},
"salesPrice":{"key":"salesPrice","name":"零售价","type":"long","x":40,"y":170,"fontSize":60,"fontWeight":"true","dropsize":{"w":"300px","h":"80px"}},
"memberPrice":{"key":"memberPrice","name":"会员价","type":"long","x":360,"y":170,"fontSize":40,"dropsize":{"w":"260px","h":"60px"}},
"barCode":{"key":"barCode","name":"条码","type":"barcode-1","x":40,"y":220,"fontSize":30,"dropsize":{"w":"300px","h":"100px"}},
"producer":{"key":"producer","name":"产地","type":"string","x":400,"y":280,"fontSize":30,"dropsize":{"w":"220px","h":"40px"}}}}', 'A4价签模板', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PRC04', '*', 'arm-pos.pop.print', 'popData.print.tpl.makeup', '[{"id":"1X2","name":"A4纸 1X2"},{"id":"2X2","name":"A4纸 2X2"}]', 'POP排版列表', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PRC05', '*', 'arm-pos.pop.print', 'popData.print.tpl.preset.one.0', '{"templateId":"one","orientation":0,"areaSize":{"width":840,"height":595},
"borderInfo":{"isShow":"1","top":"100","bottom":"70","left":"40","right":"40","color":"red"},"btnList":{
"name":{"key":"name","x":60,"y":15,"fontSize":48,"fontWeight":"true","dropsize":{"w":"720","h":"70"}},
"requirement1":{"key":"requirement1","x":90,"y":140,"fontSize":40,"dropsize":{"w":"660","h":"70"}},
"content1":{"key":"content1","x":90,"y":260,"fontSize":96,"fontWeight":"true","color":"red","dropsize":{"w":"660","h":"150"}},
"remarks":{"key":"remarks","x":60,"y":530,"fontSize":28,"dropsize":{"w":"340","h":"40"}},
"time":{"key":"time","x":420,"y":530,"fontSize":24,"dropsize":{"w":"380","h":"40"}}}}', '一项POP模板(横向)', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0'),
('PRC06', '*', 'arm-pos.pop.print', 'popData.print.tpl.preset.two.0', '{"templateId":"two","orientation":0,"areaSize":{"width":840,"height":595},
"borderInfo":{"isShow":"1","top":"100","bottom":"70","left":"40","right":"40","color":"blue"},"btnList":{
"name":{"key":"name","x":60,"y":15,"fontSize":48,"fontWeight":"true","dropsize":{"w":"720","h":"70"}},
"requirement1":{"key":"requirement1","x":90,"y":130,"fontSize":36,"dropsize":{"w":"320","h":"60"}},
"content1":{"key":"content1","x":90,"y":230,"fontSize":72,"fontWeight":"true","color":"red","dropsize":{"w":"320","h":"120"}},
"requirement2":{"key":"requirement2","x":450,"y":130,"fontSize":36,"dropsize":{"w":"320","h":"60"}},
"content2":{"key":"content2","x":450,"y":230,"fontSize":72,"fontWeight":"true","color":"red","wrapFlag":"true","dropsize":{"w":"320","h":"120"}},
"remarks":{"key":"remarks","x":60,"y":530,"fontSize":28,"dropsize":{"w":"340","h":"40"}},
"time":{"key":"time","x":420,"y":530,"fontSize":24,"dropsize":{"w":"380","h":"40"}}}}', '两项POP模板(横向)', 'string', '1', NULL, NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO sys_param (id, item_key, item_name, item_value, item_big_value, create_by, create_date, del_flag) VALUES
('PRP01', 'oss.endpoint', '对象存储地址', 'http://127.0.0.1:18090', NULL, '1', '2024-01-01 09:00:00', '0'),
('PRP02', 'oss.accesskeyid', '对象存储AK', 'standin-ak', NULL, '1', '2024-01-01 09:00:00', '0'),
('PRP03', 'oss.accesskeysecret', '对象存储SK', 'standin-sk', NULL, '1', '2024-01-01 09:00:00', '0'),
('PRP04', 'oss.bucket', '对象存储桶', 'pos-files', NULL, '1', '2024-01-01 09:00:00', '0'),
('PRP05', 'oss.tenant', '对象存储租户目录', 'pr', NULL, '1', '2024-01-01 09:00:00', '0'),
('PRP06', 'oss.platform.type', '对象存储云平台', 'huawei', NULL, '1', '2024-01-01 09:00:00', '0');

INSERT INTO pop_data (id, import_no, office_id, goods_name, bar_code, pop_info, pop_effective_date, style, copies, create_by, create_date, del_flag) VALUES
('POP01', 'IMP202406', NULL, '矿泉水', '6900000000017', '限时特惠', '活动时间：2024年6月1日-6月30日', '样式B1', 1, '1', '2024-06-01 09:00:00', '0'),
('POP02', 'IMP202406', NULL, '全麦面包', '6900000000024', '', '活动时间：2024年6月1日-6月30日', '样式B2', 1, '1', '2024-06-01 09:00:00', '0'),
('POP03', 'IMP202407', '1002', '苏打饼干', '6900000019028', '新品上市', '活动时间：2024年7月1日-7月31日', '样式B3', 1, '1', '2024-07-01 09:00:00', '0');

INSERT INTO pop_data_detail (id, pop_data_id, pop_requirement, pop_content, remarks, sort) VALUES
('POP0101', 'POP01', '零售价：￥2.00', '特价￥1.50', NULL, 1),
('POP0201', 'POP02', '一袋￥5.50', '第二袋半价', NULL, 1),
('POP0202', 'POP02', '满两袋', '加送果酱一瓶', '送完即止', 2),
('POP0301', 'POP03', '零售价：￥6.00', '特价￥4.99', NULL, 1),
('POP0302', 'POP03', '买二', '送一', NULL, 2),
('POP0303', 'POP03', '会员', '再享九五折', NULL, 3);

INSERT INTO ms_member_def (id, no, card_id, level_id, name, sex, mobile, company_id, office_id, status, balance, remain_point_amount, total_point_amount, create_by, create_date, del_flag) VALUES
('MPR1', 'MPR01', 'VCPR01', 'L1', '通知会员', '2', '13900009191', '1', '1001', '1', 0, 0.00, 0.00, '1', '2024-01-01 09:00:00', '0');

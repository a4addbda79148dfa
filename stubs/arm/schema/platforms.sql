-- Back office (ARM) stand-in, area "platforms": bottom (logistics) codes and the group-buy vouchers of
-- the platforms (抖音 01, 美团 02, 快手 03). Columns follow the entities and the SQL of sql/platforms.properties; money in
-- cents. Only the back office keeps these tables.

-- ---------------------------------------------------------------- bottom codes
-- The codes a brand printed on its goods: serial number (logistics_code) and the sha-256 (lower case hex) of the
-- security code, with the bar code of the goods
CREATE TABLE `bm_logistics_code` (
	`id` varchar(64) NOT NULL,
	`tenant_id` varchar(64),
	`logistics_code` varchar(128),
	`security_code` varchar(128),
	`case_code` varchar(128),
	`case_bar_code` varchar(128),
	`goods_bar_code` varchar(64),
	`goods_name` text,
	`product_code` varchar(64),
	`inspection_reports` varchar(64),
	`product_date` datetime,
	`dealer_code` varchar(64),
	`dealer_name` text,
	`sales_out_order_id` varchar(64),
	`bill_code` varchar(64),
	`bill_date` datetime,
	`channel_out_time` datetime,
	`brand_channel_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='品牌物流码';

-- The codes of the brands' material goods the supplier system (SRM) knows and the back office looks up for the POS
-- (service /selectMaterialGoodsLogisticsCode)
CREATE TABLE `srm_material_logistics_code` (
	`id` varchar(64) NOT NULL,
	`tenant_id` varchar(64),
	`logistics_code` varchar(128),
	`security_code` varchar(128),
	`goods_bar_code` varchar(64),
	`goods_name` text,
	`product_code` varchar(64),
	`product_date` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='SRM物料物流码';

-- Brand settings of the supplier system: item_key logistics_code_split (item_value: the fragments of a scanned link that
-- name the brand, ext4: the script getLogisticsCode(itemValue, input)), function_list (item_value lists the functions on,
-- material_goods: look codes up in SRM too)
CREATE TABLE `srm_brand_config` (
	`id` varchar(64) NOT NULL,
	`brand_tenant_id` varchar(64),
	`brand_tenant_name` text,
	`item_name` text,
	`item_key` varchar(64),
	`item_value` text,
	`item_old_value` text,
	`data_type` varchar(64),
	`data_pattern` text,
	`pattern_message` text,
	`required_flag` varchar(64),
	`ext1` text,
	`ext2` text,
	`ext3` text,
	`ext4` text,
	`ext5` text,
	`ext6` text,
	`ext7` text,
	`ext8` text,
	`ext9` text,
	`ext10` text,
	`ext11` text,
	`ext_config` text,
	`edit_flag` varchar(64),
	`show_flag` varchar(64),
	`description` text,
	`usable` varchar(64) DEFAULT '1',
	`module` varchar(64),
	`category` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='品牌云码配置';

-- Rules kept as text by key (bottom_code_split: the script getBottomCode(map) that cuts a bottom code out of a link)
CREATE TABLE `sys_rule_content` (
	`id` varchar(64) NOT NULL,
	`rule_key` varchar(64),
	`rule_name` text,
	`rule_content` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='规则内容';

-- ---------------------------------------------------------------- group-buy vouchers
-- A product a platform sells that the shop exchanges: entity_type G goods (sub type G goods, GP goods package, GC
-- combination package), T tickets (T ticket class, TP ticket package), S service cards (S card type, SP service
-- package); entity_def_id the goods, ticket class, card type or package. ex_field1: the times of a times card,
-- ex_field2: how many vouchers a member may verify (0 or null: no limit). status 1 on sale.
CREATE TABLE `grp_ext_prod_def` (
	`id` varchar(64) NOT NULL,
	`platform_type` varchar(64),
	`entity_type` varchar(64),
	`entity_sub_type` varchar(64),
	`entity_def_id` varchar(64),
	`ext_product_id` varchar(64),
	`ext_product_type` varchar(64),
	`ext_product_name` text,
	`ext_sku_id` varchar(64),
	`ext_sku_name` text,
	`ex_field1` varchar(64),
	`ex_field2` int,
	`ex_field3` text,
	`ex_field4` text,
	`ex_field5` text,
	`status` varchar(64),
	`batch_no` varchar(64),
	`number` int,
	`deposit_type` varchar(64),
	`des_shop_type` varchar(64),
	`des_shop_value` text,
	`manage_source` varchar(64),
	`prm_entity_def_code` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购商品配置';

-- The share (rage, ten-thousandths) of each ticket of a ticket package product (entity_id: the package line)
CREATE TABLE `grp_ext_prod_def_detail` (
	`id` varchar(64) NOT NULL,
	`prod_def_id` varchar(64),
	`entity_id` varchar(64),
	`rage` decimal(10, 2),
	`class_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购商品配置明细';

-- One exchange (核销单) per voucher verified in a shop; status see sql/platforms.properties. bill_id: the sale, service
-- sale or (tickets) nothing it made; ex_field1 the guide, ex_field2 / ex_field3 the platform's product and sku
CREATE TABLE `grp_ext_prod_exchange` (
	`id` varchar(64) NOT NULL,
	`member_id` varchar(64),
	`platform_type` varchar(64),
	`prod_def_id` varchar(64),
	`entity_type` varchar(64),
	`entity_sub_type` varchar(64),
	`entity_def_id` varchar(64),
	`bill_id` varchar(64),
	`ext_verify_id` varchar(64),
	`ext_certificate_id` varchar(64),
	`ext_precertificate_id` varchar(64),
	`ext_encrypted_code` varchar(128),
	`ext_original_amount` bigint,
	`ext_list_market_amount` bigint,
	`ext_pay_amount` bigint,
	`ext_merchant_ticket_amount` bigint,
	`ext_payment_discount_amount` bigint,
	`ext_platform_discount_amount` bigint,
	`ext_coupon_pay_amount` bigint,
	`ext_real_pay_amount` bigint,
	`status` varchar(64),
	`machine_id` varchar(64),
	`verify_by` varchar(64),
	`verify_date` datetime,
	`verify_office_id` varchar(64),
	`cancel_by` varchar(64),
	`cancel_date` datetime,
	`cancel_office_id` varchar(64),
	`abolish_by` varchar(64),
	`abolish_date` datetime,
	`abolish_office_id` varchar(64),
	`ex_field1` varchar(64),
	`ex_field2` varchar(64),
	`ex_field3` varchar(64),
	`ex_field4` text,
	`ex_field5` text,
	`order_id` varchar(64),
	`serial_number` int,
	`times_count` int,
	`sales_channel_id` varchar(64),
	`bill_source` varchar(64),
	`refund_guide_id` varchar(64),
	`deposit_type` varchar(64),
	`des_shop_type` varchar(64),
	`des_shop_value` text,
	`fail_code` varchar(64),
	`fail_reason` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购券核销单';

-- What an exchange gave: goods (ex_field1 count, ex_field2 deposited, ex_field3 bottom codes), tickets, service cards
CREATE TABLE `grp_ext_prod_exchange_detail` (
	`id` varchar(64) NOT NULL,
	`exchange_id` varchar(64),
	`member_id` varchar(64),
	`platform_type` varchar(64),
	`entity_type` varchar(64),
	`entity_sub_type` varchar(64),
	`entity_def_id` varchar(64),
	`entity_id` varchar(64),
	`bill_id` varchar(64),
	`bill_detail_id` varchar(64),
	`ex_field1` varchar(64),
	`ex_field2` varchar(64),
	`ex_field3` text,
	`ex_field4` text,
	`ex_field5` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购券核销明细';

-- The money of exchanges: sales_type 1 verified, 2 cancelled, 3 refunded (negative amounts)
CREATE TABLE `grp_ext_prod_exchange_record` (
	`id` varchar(64) NOT NULL,
	`exchange_id` varchar(64),
	`bill_id` varchar(64),
	`sales_type` varchar(64),
	`entity_type` varchar(64),
	`due_pay` bigint,
	`real_pay` bigint,
	`member_id` varchar(64),
	`exchange_source_code` varchar(64),
	`exchange_source_name` text,
	`office_id` varchar(64),
	`ex_field1` varchar(64),
	`refund_guide_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购券核销流水';

-- How a platform's error codes show (type: the ticket source douGroup, meiTuanGroup, kwaiGroup); status 0: the voucher
-- is refused for good, 1: the result is not known yet
CREATE TABLE `grp_ext_error_msg` (
	`id` varchar(64) NOT NULL,
	`type` varchar(64),
	`code` varchar(64),
	`message` text,
	`status` varchar(64),
	`unified_message` text,
	`use_unified_message` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='团购平台异常码映射';

-- The vouchers the platforms sold, as the platforms' interfaces the back office calls know them (stand-in of the
-- platforms): verify_code is what the buyer shows, encrypted_code / pre_certificate_id what the platform gives the shop
-- for one voucher of an order; amounts in yuan as the platforms give them; status 1 not used, 2 verified, 3 cancelled.
CREATE TABLE `grp_ext_voucher` (
	`id` varchar(64) NOT NULL,
	`platform_type` varchar(64),
	`verify_code` varchar(64),
	`order_id` varchar(64),
	`prod_def_id` varchar(64),
	`encrypted_code` varchar(128),
	`pre_certificate_id` varchar(64),
	`certificate_id` varchar(64),
	`serial_number` int,
	`times_count` int,
	`original_amount` bigint,
	`list_market_amount` bigint,
	`pay_amount` bigint,
	`merchant_ticket_amount` bigint,
	`payment_discount_amount` bigint,
	`platform_discount_amount` bigint,
	`coupon_pay_amount` bigint,
	`real_pay_amount` bigint,
	`status` varchar(64),
	`verify_id` varchar(64),
	`exchange_id` varchar(64),
	`office_id` varchar(64),
	`verify_date` datetime,
	`cancel_date` datetime,
	`deal_id` varchar(64),
	`group_deal_id` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='团购平台券（平台侧）';

-- ---------------------------------------------------------------- combination packages (套餐)
-- combination_type 1 goods, 2 services; status effect; sales_shop_scope_type B shop types, Z offices (sales_shop_scope)
CREATE TABLE `combination_package_def` (
	`id` varchar(64) NOT NULL,
	`code` varchar(64),
	`name` text,
	`combination_type` varchar(64),
	`manage_source` varchar(64),
	`status` varchar(64),
	`sales_shop_scope_type` varchar(64),
	`sales_shop_scope` text,
	`sales_start_date` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='组合套餐';

CREATE TABLE `combination_package_group_def` (
	`id` varchar(64) NOT NULL,
	`combination_package_def_id` varchar(64),
	`name` text,
	`optional_number` int,
	`single_repeat_flag` varchar(64),
	`sort` int,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='组合套餐分组';

-- type goods, or the service card type of a service package; number per pick
CREATE TABLE `combination_package_detail_def` (
	`id` varchar(64) NOT NULL,
	`combination_package_def_id` varchar(64),
	`combination_package_group_def_id` varchar(64),
	`combination_package_goods_id` varchar(64),
	`type` varchar(64),
	`number` int,
	`sort` int,
	`prm_goods_code` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='组合套餐明细';

-- ---------------------------------------------------------------- service cards a verification sells
CREATE TABLE `service_card_def` (
	`id` varchar(64) NOT NULL,
	`member_card_type_id` varchar(64),
	`service_sales_no` varchar(64),
	`service_no` varchar(64),
	`service_cert` varchar(64),
	`card_type_no` varchar(64),
	`service_type` varchar(64),
	`card_name` text,
	`card_scope` varchar(64),
	`shop_type` text,
	`card_pay_type` varchar(64),
	`office_id` varchar(64),
	`machine_id` varchar(64),
	`guide_id` varchar(64),
	`member_id` varchar(64),
	`buy_member_id` varchar(64),
	`super_member_id` varchar(64),
	`status` varchar(64),
	`par_value` bigint,
	`discount_price` bigint,
	`transaction_price` bigint,
	`total_amount` varchar(64),
	`amount` varchar(64),
	`gift_amount` varchar(64),
	`total_amount_balance` varchar(64),
	`amount_balance` varchar(64),
	`gift_amount_balance` varchar(64),
	`gift_card_no` varchar(64),
	`isrefund` varchar(64),
	`isgift` varchar(64),
	`eff_time` datetime,
	`expire_time` datetime,
	`plan_times` varchar(64),
	`sales_channel_id` varchar(64),
	`is_time_flag_use` varchar(64),
	`sales_detail_id` varchar(64),
	`transfer_state` varchar(64),
	`ticket_id` varchar(64),
	`class_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡';

-- oper_type R refund; the others are uses of the card
CREATE TABLE `service_card_log` (
	`id` varchar(64) NOT NULL,
	`member_id` varchar(64),
	`card_id` varchar(64),
	`office_id` varchar(64),
	`guide_id` varchar(64),
	`balance` varchar(64),
	`amount` varchar(64),
	`point` varchar(64),
	`oper_type` varchar(64),
	`consume_amount` varchar(64),
	`pay_way` varchar(64),
	`pay_seq` varchar(64),
	`service_plan_id` varchar(64),
	`ex_field1` text,
	`ex_field2` text,
	`ex_field3` text,
	`ex_field4` text,
	`ex_field5` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡日志';

CREATE TABLE `service_card_whole_log` (
	`id` varchar(64) NOT NULL,
	`card_id` varchar(64),
	`service_no` varchar(64),
	`oper_type` varchar(64),
	`channel` varchar(64),
	`service_sales_no` varchar(64),
	`guide_id` varchar(64),
	`recharge_amount` bigint,
	`change_amount` varchar(64),
	`change_gift_amount` varchar(64),
	`change_deal_price_by_total` decimal(20, 2),
	`change_deal_price_by_none_gift` decimal(20, 2),
	`before_member_id` varchar(64),
	`after_member_id` varchar(64),
	`before_status` varchar(64),
	`after_status` varchar(64),
	`before_total_amount_balance` varchar(64),
	`after_total_amount_balance` varchar(64),
	`before_amount_balance` varchar(64),
	`after_amount_balance` varchar(64),
	`before_gift_amount_balance` varchar(64),
	`after_gift_amount_balance` varchar(64),
	`before_transaction_price` bigint,
	`after_transaction_price` bigint,
	`office_id` varchar(64),
	`machine_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡全量日志';

-- sales_type 1 sale, R card refund
CREATE TABLE `service_sales` (
	`id` varchar(64) NOT NULL,
	`service_sales_no` varchar(64),
	`sales_date` datetime,
	`office_id` varchar(64),
	`sales_type` varchar(64),
	`member_id` varchar(64),
	`super_member_id` varchar(64),
	`ori_sales_no` varchar(64),
	`cashier_id` varchar(64),
	`guide_id` varchar(64),
	`machine_id` varchar(64),
	`due_pay` bigint,
	`real_pay` bigint,
	`received_money` bigint,
	`return_change` bigint,
	`gains_loss` bigint,
	`profit` bigint,
	`discount` bigint,
	`use_point` bigint,
	`cycle_id` varchar(64),
	`sales_status` varchar(64),
	`sales_flag` varchar(64),
	`data_source` varchar(64),
	`print_flag` varchar(64),
	`sales_channel_id` varchar(64),
	`company_id` varchar(64),
	`ex_field1` text,
	`ex_field2` text,
	`ex_field3` text,
	`ex_field4` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡销售单';

CREATE TABLE `service_sales_detail` (
	`id` varchar(64) NOT NULL,
	`service_sales_no` varchar(64),
	`card_id` varchar(64),
	`card_type_id` varchar(64),
	`company_id` varchar(64),
	`office_id` varchar(64),
	`machine_id` varchar(64),
	`member_id` varchar(64),
	`member_price` bigint,
	`member_discount` bigint,
	`sales_price` bigint,
	`pay_price` bigint,
	`deal_price` bigint,
	`dis_value` bigint,
	`sales_number` int,
	`batch_no` varchar(64),
	`ispromotion` varchar(64),
	`guide_id` varchar(64),
	`commission_rate` varchar(64),
	`commission` bigint,
	`dis_flag` varchar(64),
	`whole_dis_value` bigint,
	`ex_field1` text,
	`ex_field2` text,
	`ex_field3` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡销售明细';

CREATE TABLE `service_sales_pay_detail` (
	`id` varchar(64) NOT NULL,
	`service_sales_no` varchar(64),
	`card_id` varchar(64),
	`pay_id` varchar(64),
	`pay_way` varchar(64),
	`pay_status` varchar(64),
	`pay_money` bigint,
	`balance_pay_money` bigint,
	`gift_balance_pay_money` bigint,
	`pay_date` datetime,
	`office_id` varchar(64),
	`machine_id` varchar(64),
	`member_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡收款明细';

-- The goods a boxed service card (ms_card_type_def.type box) gives, per shop (office_id null or * every shop)
CREATE TABLE `service_goods_real` (
	`id` varchar(64) NOT NULL,
	`card_type_id` varchar(64),
	`office_id` varchar(64),
	`goods_id` varchar(64),
	`goods_type` varchar(64),
	`once_amount` varchar(64),
	`total_amount` varchar(64),
	`group_id` varchar(64),
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务套盒商品';

-- A group of goods of which a boxed card gives one
CREATE TABLE `service_goods_group_real` (
	`id` varchar(64) NOT NULL,
	`goods_group_name` text,
	`total_amount` varchar(64),
	`once_amount` varchar(64),
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务套盒多选一商品组';

CREATE TABLE `service_card_goods_def` (
	`id` varchar(64) NOT NULL,
	`card_id` varchar(64),
	`goods_id` varchar(64),
	`goods_type` varchar(64),
	`once_amount` varchar(64),
	`total_amount` varchar(64),
	`amount_balance` varchar(64),
	`plan_amount` varchar(64),
	`status` varchar(64),
	`total_amount_balance` varchar(64),
	`gift_amount_balance` varchar(64),
	`group_id` varchar(64),
	`used_amount` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡商品';

CREATE TABLE `service_card_group_goods_def` (
	`id` bigint NOT NULL AUTO_INCREMENT,
	`group_id` varchar(64),
	`group_name` text,
	`card_id` varchar(64),
	`total_amount` varchar(64),
	`amount_balance` varchar(64),
	`once_amount` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡多选一商品组';

-- The goods taken on a card
CREATE TABLE `service_goods_sales` (
	`id` varchar(64) NOT NULL,
	`card_id` varchar(64),
	`goods_id` varchar(64),
	`number` int,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡领取商品';

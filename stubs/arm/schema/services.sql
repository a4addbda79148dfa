-- Back office (ARM) stand-in, area "services": the service card types (服务卡/服务项目)
-- that service sales sell, and the promotions each service sale took. Columns follow the entities
-- (MsCardTypeDef, ServiceSalesPromotion) and the SQL of sql/services.properties; money in cents.
-- Only the back office keeps them. Service promotions themselves are rows of the promotions'
-- tables (goods_promotion_base with promotion_scope 'service').

-- use_card_scope / ret_card_scope: Z the offices in use_shop / ret_shop, S the card's own office,
-- B the shop types in use_shop / ret_shop, empty any shop (ServiceCardDefService)
CREATE TABLE `ms_card_type_def` (
	`id` varchar(64) NOT NULL,
	`class_id` varchar(64),
	`card_type_no` varchar(64),
	`card_name` text,
	`card_scope` varchar(64),
	`shop_type` varchar(64),
	`card_pay_type` varchar(64),
	`card_sales_type` varchar(64),
	`price` bigint,
	`amount` bigint,
	`gift_amount` bigint,
	`gift_card_no` varchar(64),
	`isrefund` varchar(64),
	`isgift` varchar(64),
	`period_date` varchar(64),
	`period_unit` varchar(64),
	`eff_mode` varchar(64),
	`eff_date` datetime,
	`expire_date` datetime,
	`limit_sale_count` bigint,
	`limit_member_count` bigint,
	`limit_member_purchase` varchar(64),
	`limit_all_count` varchar(64),
	`service_type` varchar(64),
	`once_amount` bigint,
	`use_card_scope` varchar(64),
	`use_shop` text,
	`ret_card_scope` varchar(64),
	`ret_shop` text,
	`week_not_use` varchar(64),
	`holiday_not_use` varchar(64),
	`return_limit_rollback_flag` varchar(64),
	`type` varchar(64),
	`status` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='服务卡类型';

CREATE TABLE `service_sales_promotion` (
	`id` varchar(64) NOT NULL,
	`service_sales_no` varchar(64),
	`service_detail_id` varchar(64),
	`member_id` varchar(64),
	`card_id` varchar(64),
	`promotion_id` varchar(64),
	`price` bigint,
	`transaction_price` bigint,
	`discount_price` bigint,
	`card_number` bigint,
	`share_flag` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `service_sales_promotion_member` (`member_id`, `promotion_id`)
) COMMENT='服务销售参与的促销';

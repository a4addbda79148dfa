-- Tables of the area "payments": the shops' pay configurations (销售支付配置, read by
-- GoodsSalesPayConfigUtils.selectPayConfig through src/main/resources/sql/payments.properties; only
-- the back office keeps them), and the orders and refunds of the payment gateway stand-in
-- (stubs/java/standin/PayGateway.java, a billing service outside the back office that keeps its
-- tables in this database). Money in cents.

-- 销售支付配置: status 0 valid; valid_shop_id 0 all shops, 1 the shops of goods_sales_pay_config_shop;
-- valid_sales_type lists the sales types it serves (1 self-checkout, 2 the others).
CREATE TABLE `goods_sales_pay_config` (
	`id` varchar(64) NOT NULL,
	`no` varchar(64),
	`name` varchar(255),
	`valid_sales_type` varchar(64),
	`valid_shop_id` varchar(64),
	`status` varchar(64),
	`backtrack_mode` varchar(64),
	`special_pay_way` varchar(64),
	`ex_field1` varchar(255),
	`ex_field2` varchar(255),
	`ex_field3` varchar(255),
	`ex_field4` varchar(255),
	`ex_field5` varchar(255),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='销售支付配置';

CREATE TABLE `goods_sales_pay_config_shop` (
	`id` varchar(64) NOT NULL,
	`pay_config_id` varchar(64) NOT NULL,
	`shop_id` varchar(64) NOT NULL,
	PRIMARY KEY (`id`),
	KEY `idx_pay_config_shop` (`pay_config_id`, `shop_id`)
) COMMENT='销售支付配置生效门店';

CREATE TABLE `goods_sales_pay_config_detail` (
	`id` varchar(64) NOT NULL,
	`pay_config_id` varchar(64) NOT NULL,
	`pay_way` varchar(64),
	`use_return_pay_way` varchar(64),
	`default_return_pay_way` varchar(64),
	`ex_field1` varchar(255),
	`ex_field2` varchar(255),
	`ex_field3` varchar(255),
	`ex_field4` varchar(255),
	`ex_field5` varchar(255),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `idx_pay_config_detail` (`pay_config_id`)
) COMMENT='销售支付配置明细';

-- The gateway's orders, by the caller's request number: pay_status 2 waiting for the buyer, 1 paid;
-- order_time as the request carried it.
CREATE TABLE `pay_gateway_order` (
	`request_sn` varchar(64) NOT NULL,
	`order_id` varchar(64),
	`pay_way` varchar(64),
	`auth_code` varchar(128),
	`order_amount` bigint,
	`order_time` varchar(32),
	`refund_amount` bigint NOT NULL DEFAULT 0,
	`pay_status` varchar(4) NOT NULL,
	`pay_order_code` varchar(64),
	`trxid` varchar(64),
	`create_date` datetime,
	`pay_date` datetime,
	PRIMARY KEY (`request_sn`),
	UNIQUE KEY `idx_pay_order_code` (`pay_order_code`)
) COMMENT='支付网关订单';

-- The gateway's refunds, by the caller's request number: refund_status 1 refunded.
CREATE TABLE `pay_gateway_refund` (
	`request_sn` varchar(64) NOT NULL,
	`pay_request_sn` varchar(64) NOT NULL,
	`refund_amount` bigint NOT NULL,
	`refund_status` varchar(4) NOT NULL,
	`refund_code` varchar(64),
	`create_date` datetime,
	PRIMARY KEY (`request_sn`)
) COMMENT='支付网关退款';

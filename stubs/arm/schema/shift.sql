-- Back office (ARM) stand-in, area "shift" (helper T): the amounts handed over with a shift cycle
-- (缴款单, goods_sales_shiftcycle of start.sql) per pay way and per offline POS machine, the offline
-- POS machines of a shop and the home delivery orders whose money a cycle collects. Money in cents.
-- Their SQL is in src/main/resources/sql/shift.properties.

CREATE TABLE `goods_sales_shiftcycle_detail` (
	`id` varchar(64) NOT NULL,
	`cycle_id` varchar(64) NOT NULL,
	`pay_type` varchar(64) NOT NULL,
	`pay_money` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_shiftcycle_detail` (`cycle_id`, `pay_type`)
) COMMENT='缴款单详情（每个支付方式一条）';

CREATE TABLE `goods_sales_shiftcycle_pay_detail` (
	`id` varchar(64) NOT NULL,
	`shift_detail_id` varchar(64) NOT NULL,
	`pay_type` varchar(64),
	`payobject_code` varchar(64),
	`machine_id` varchar(64),
	`pay_money` bigint,
	PRIMARY KEY (`id`),
	KEY `idx_shift_detail_id` (`shift_detail_id`)
) COMMENT='缴款子项（线下POS机）';

CREATE TABLE `sys_office_mpos` (
	`id` varchar(64) NOT NULL,
	`office_id` varchar(64) NOT NULL,
	`mpos_code` varchar(64) NOT NULL,
	`mpos_name` varchar(100),
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='门店线下POS机';

-- id is the sales id, cycle_id the cycle of the sale.
CREATE TABLE `goods_sales_home` (
	`id` varchar(64) NOT NULL,
	`salesdepart_id` varchar(64),
	`cycle_id` varchar(64),
	`status` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='送货到家订单';

-- pay_money as planned; real_pay_type and real_pay_money once received, in the cycle cycle_id.
CREATE TABLE `goods_sales_home_pay` (
	`id` varchar(64) NOT NULL,
	`sales_home_id` varchar(64) NOT NULL,
	`pay_type` varchar(64),
	`real_pay_type` varchar(64),
	`pay_money` bigint,
	`real_pay_money` bigint,
	`cycle_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`),
	KEY `idx_sales_home_id` (`sales_home_id`)
) COMMENT='送货到家订单支付';

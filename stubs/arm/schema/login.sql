-- Back office (ARM) stand-in, area "login" (helper L): the shop counters with the goods, brands and
-- kinds they sell and the guides who serve them (both kept by the POS too, see data/login.sql), the
-- banks each shop pays its cash into, and the shop cash log. Money in cents.

CREATE TABLE `sys_container_relation` (
	`id` varchar(64) NOT NULL,
	`office_id` varchar(64),
	`container_id` varchar(64),
	`entity_type` varchar(64),
	`entity_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='柜台商品关系（entity_type 1商品 2品牌 3分类）';

CREATE TABLE `sys_user_relation` (
	`id` varchar(64) NOT NULL,
	`user_id` varchar(64),
	`office_id` varchar(64),
	`container_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='导购员柜台';

CREATE TABLE `sys_bank_info` (
	`id` varchar(64) NOT NULL,
	`office_id` varchar(64),
	`code` varchar(64),
	`name` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='门店缴款银行';

CREATE TABLE `sys_shop_cash_log` (
	`id` bigint NOT NULL AUTO_INCREMENT,
	`salesdepart_id` varchar(64),
	`type` varchar(64),
	`cashier_id` varchar(64),
	`machine_id` varchar(64),
	`amount` bigint,
	`cash_money` bigint,
	`old_cash_money` bigint,
	`total_balance` bigint,
	`bank_id` varchar(64),
	`begin_time` datetime,
	`end_time` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='门店现金存入';

CREATE TABLE `grp_channel_relation` (
	`id` varchar(64) NOT NULL,
	`office_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='集团渠道关系';

-- Back office (ARM) tables of the area "sync" (DataSynForPos). The sync tables themselves
-- (syn_table_config, syn_arm_to_pos, syn_arm_to_pos_log, syn_pos_to_arm) are in start.sql.
-- The stand-in (stubs/java/standin/arm/SyncServices.java) applies the change rows the POS puts in
-- syn_pos_to_arm to the back office's tables and moves each one here, with its outcome.
CREATE TABLE `syn_pos_to_arm_log` (
	`log_id` bigint NOT NULL AUTO_INCREMENT,
	`id` varchar(64) NOT NULL,
	`syn_to` varchar(64),
	`table_name` varchar(64),
	`table_cols` text,
	`operation` varchar(64),
	`context` text,
	`data_id` text,
	`tx_id` varchar(64),
	`status` varchar(64),
	`status_desc` text,
	`status_time` datetime,
	`create_date` datetime,
	PRIMARY KEY (`log_id`),
	KEY `syn_pos_to_arm_log_tx` (`tx_id`, `create_date`)
) COMMENT='POS同步到ARM日志';

-- The gifts to members' account books that a sale's promotions give (GoodsSalesPromotionAcctBook;
-- goods.insert.salesPromotionAcctBook writes the columns up to del_flag in this order); status 0
-- waits for an online payment, 1 is given.
CREATE TABLE `goods_sales_promotion_acct_book` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`sales_detail_id` varchar(64),
	`ori_detail_id` varchar(64),
	`promotion_id` varchar(64),
	`acct_book_id` varchar(64),
	`acct_def_id` varchar(64),
	`member_id` varchar(64),
	`name` varchar(255),
	`entity_type` varchar(64),
	`gift_amount` bigint,
	`status` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`guide_id` varchar(64),
	`del_flag` varchar(64) DEFAULT '0',
	`remarks` text,
	PRIMARY KEY (`id`),
	KEY `goods_sales_promotion_acct_book_sales` (`sales_id`)
) COMMENT='销售单促销赠送账簿';

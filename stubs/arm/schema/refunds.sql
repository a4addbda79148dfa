-- Back office (ARM) stand-in, area "refunds": the tables the refunds and exchanges of
-- a sale read and write besides the core sales tables of start.sql, the exchange orders of
-- GoodsExchangeUtils, the cash back (返利) of super members the stand-in answers
-- (stubs/java/standin/arm/RefundsServices.java), the grants of managers, and the tables of the
-- GoodsBaseUtils and GoodsInvCtrlUtils keys that are in no other area (at the end). Money in cents.

-- The grants of a manager that a sale or refund needed (SalesRecordUtils).
CREATE TABLE `sales_grant_permissions_record` (
	`id` varchar(64) NOT NULL,
	`business_type` varchar(64),
	`business_no` varchar(64),
	`grant_date` datetime,
	`shop_id` varchar(64),
	`grant_type` varchar(64),
	`grant_way` varchar(64),
	`grant_user_id` varchar(64),
	`grant_mobile` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='业务授权记录';

-- A refund paid back online whose cash back is booked once the pay is done (status: null pending,
-- 1 booked, 2 failed).
CREATE TABLE `ms_refund_rebate_pay_status` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`member_id` varchar(64),
	`status` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `ms_refund_rebate_pay_status_sales` (`sales_id`)
) COMMENT='退货返利在线支付状态';

-- The cash back a super member got for a sale (sales_type 1) or gave back by a refund (2), and its
-- lines (detail_id: the line of the sale; the amounts of a refund are negative).
CREATE TABLE `goods_cash_back` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`ori_sales_id` varchar(64),
	`sales_type` varchar(64),
	`member_id` varchar(64),
	`instance_id` varchar(64),
	`total_rebate_amount` bigint,
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='超级会员返利';

CREATE TABLE `goods_cash_back_detail` (
	`id` varchar(64) NOT NULL,
	`cash_back_id` varchar(64),
	`sales_id` varchar(64),
	`detail_id` varchar(64),
	`goods_id` varchar(64),
	`sales_number` bigint,
	`deal_price` bigint,
	`rebate_amount` bigint,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `goods_cash_back_detail_sales` (`sales_id`)
) COMMENT='超级会员返利明细';

-- Exchange orders (换货单) and their lines: goods of a sale swapped for others at the same price.
CREATE TABLE `goods_sales_exchange` (
	`id` varchar(64) NOT NULL,
	`exchage_no` varchar(64),
	`sales_type` varchar(64),
	`sales_no` varchar(64),
	`shop_id` varchar(64),
	`total_amount` bigint,
	`ex_num` varchar(64),
	`depart_id` varchar(64),
	`machine_id` varchar(64),
	`guid_id` varchar(64),
	`casher_id` varchar(64),
	`member_id` varchar(64),
	`status` varchar(64),
	`cycle_id` varchar(64),
	`super_member_entity_id` varchar(64),
	`super_member_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `goods_sales_exchange_sales` (`sales_no`)
) COMMENT='换货单';

CREATE TABLE `goods_sales_exchange_detail` (
	`id` varchar(64) NOT NULL,
	`exchange_id` varchar(64),
	`sales_id` varchar(64),
	`sales_detail_id` varchar(64),
	`new_goods_id` varchar(64),
	`old_goods_id` varchar(64),
	`exchange_date` datetime,
	`exchange_depart_id` varchar(64),
	`ex_num` bigint,
	`machine_id` varchar(64),
	`guid_id` varchar(64),
	`casher_id` varchar(64),
	`member_id` varchar(64),
	`deal_price` bigint,
	`sales_price` bigint,
	`type` varchar(64),
	`create_date` datetime,
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `goods_sales_exchange_detail_exchange` (`exchange_id`)
) COMMENT='换货单明细';

-- Sales settled by the Ybe system and their lines (deal_total_amount: the money of the line).
CREATE TABLE `goods_sales_ybe_task` (
	`id` varchar(64) NOT NULL,
	`sales_no` varchar(64),
	`sales_status` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='Ybe销售任务';

CREATE TABLE `goods_sales_detail_ybe` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`sales_no` varchar(64),
	`sales_detail_id` varchar(64),
	`goods_id` varchar(64),
	`sales_price` bigint,
	`sales_number` bigint,
	`deal_total_amount` bigint,
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='Ybe销售明细';

-- The shares of promotions (type prom, gift) and tickets (ticket) on the lines of a sale.
CREATE TABLE `goods_sales_promotion_detail` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`sales_no` varchar(64),
	`salesdepart_id` varchar(64),
	`type` varchar(64),
	`sales_detail_id` varchar(64),
	`promotion_id` varchar(64),
	`ticket_id` varchar(64),
	`goods_id` varchar(64),
	`sales_price` bigint,
	`deal_price` bigint,
	`sales_number` bigint,
	`goods_share_ratio_money` bigint,
	`share_detail_id` varchar(64),
	`share_money` bigint,
	`gift_share_type` varchar(64),
	`goods_share_ratio` decimal(20,4),
	`gift_share_ratio` decimal(20,4),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `goods_sales_promotion_detail_sales` (`sales_id`)
) COMMENT='销售促销分摊明细';

-- Send-home orders of sales and take-out orders (ex_field1: 0 when its pay failed; status: cancel and
-- over end it).
CREATE TABLE `ms_send_goods_order_def` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`take_out_id` varchar(64),
	`member_id` varchar(64),
	`sales_office_id` varchar(64),
	`status` varchar(64),
	`ex_field1` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `ms_send_goods_order_def_sales` (`sales_id`)
) COMMENT='送货上门订单';

-- The shops and goods whose sales give no points (kept by the POS too).
CREATE TABLE `ms_shop_loyalty_rule_astrict` (
	`id` varchar(64) NOT NULL,
	`entity_type` varchar(64),
	`entity_value` varchar(64),
	`ex_field1` varchar(64),
	`ex_field2` varchar(64),
	`ex_field3` varchar(64),
	`ex_field4` varchar(64),
	`ex_field5` varchar(64),
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='门店积分限制';

-- A take-out order paid again after an exchange: its pay flag and the freight actually paid.
ALTER TABLE ms_goods_take_out ADD COLUMN IF NOT EXISTS pay_status varchar(64), ADD COLUMN IF NOT EXISTS real_freight bigint;

-- The credit a shop may still sell on (a shop without a row has no credit and is not checked).
CREATE TABLE `sys_office_credit` (
	`id` varchar(64) NOT NULL,
	`office_id` varchar(64),
	`credit_limit` bigint,
	`credit_balance` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `sys_office_credit_office` (`office_id`)
) COMMENT='门店授信';

-- The settlements of the sales of ledger shops (分账门店), by the business each closes (goodsRefund: the
-- sale may no longer be refunded); settle_status 1 settled.
CREATE TABLE `ledger_shop_settle` (
	`id` varchar(64) NOT NULL,
	`sales_no` varchar(64),
	`office_id` varchar(64),
	`business_type` varchar(64),
	`settle_money` bigint,
	`settle_status` varchar(64),
	`settle_date` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `ledger_shop_settle_sales` (`sales_no`)
) COMMENT='分账结算';

-- The tags of goods (the POS keeps them for the promotion rules).
CREATE TABLE `goods_tag_rels` (
	`id` varchar(64) NOT NULL,
	`goods_id` varchar(64),
	`tag_code` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `goods_tag_rels_goods` (`goods_id`)
) COMMENT='商品标签';

-- The receipts of static code pays (收款单) and what is left of each to settle sales with.
CREATE TABLE IF NOT EXISTS `receive_payment_def` (
	`id` varchar(64) NOT NULL,
	`request_sn` varchar(64),
	`shop_id` varchar(64),
	`receive_time` datetime,
	`receive_money` bigint,
	`refund_money` bigint,
	`refund_in_money` bigint,
	`settlement_money` bigint,
	`surplus_settlement_money` bigint,
	`refund_status` varchar(64),
	`receive_status` varchar(64),
	`pay_status` varchar(64),
	`channel_order_no` varchar(64),
	`org_trans_no` varchar(64),
	`member_mobile` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='收款单';

-- The promotion and ticket shares of a sale's line (goods.update.salesDetailShareMoney).
ALTER TABLE goods_sales_detail ADD COLUMN IF NOT EXISTS share_money bigint;

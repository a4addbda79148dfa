-- Back office (ARM) tables of the area "o2o": the mall's O2O orders and the phone pre-sales
-- (pre_goods_sales, sales_channel_id 'O2O' or 'PHONE') with their lines, pays and promotions, the
-- mall's delivery records of an order and the line numbers of the sales made of mall orders. Columns
-- follow the entities (PreGoodsSales*, GoodsSalesDelivery) and the argument lists of the keys in
-- src/main/resources/sql/o2o.properties; money in cents. Only the back office keeps them. Columns
-- added to tables of other areas are in stubs/arm/data/o2o.sql (it loads after every schema file).

-- 商城O2O订单 / 电话预售单. The id is the sales no. sales_status: 0 new, 2 stock prepared, 1 picked,
-- 3 cancelled or refunded; refund_status: 1 refund asked, 2 refunded, 3 refund refused; sales_flag:
-- INITAL (O2O) or 0 (phone) until picked (OK) or cancelled (CANCEL). pregoodssales.insert writes the
-- 30 columns from id to del_flag of its list.
CREATE TABLE `pre_goods_sales` (
	`id` varchar(64) NOT NULL,
	`sales_no` varchar(64),
	`external_sale_no` varchar(64),
	`sales_date` datetime,
	`salesdepart_id` varchar(64),
	`sales_type` varchar(64),
	`member_id` varchar(64),
	`super_member_id` varchar(64),
	`ori_sales_no` varchar(64),
	`cashier_id` varchar(64),
	`guide_id` varchar(64),
	`machine_id` varchar(64),
	`cycle_id` varchar(64),
	`due_pay` bigint,
	`real_pay` bigint,
	`discount` bigint,
	`received_money` bigint,
	`return_change` bigint,
	`gains_loss` bigint,
	`profit` bigint,
	`sales_status` varchar(64),
	`refund_status` varchar(64),
	`sales_flag` varchar(64),
	`sales_channel_id` varchar(64),
	`pay_status` varchar(64),
	`adjust` text,
	`is_shop_deliver` varchar(64),
	`logistics_info` text,
	`delivery_type` varchar(64),
	`self_delivery_operator` text,
	`logistics_type` varchar(64),
	`logistics_name` text,
	`logistics_no` varchar(64),
	`self_delivery_operator_info` text,
	`pick_date` datetime,
	`pick_guide_id` varchar(64),
	`pick_shop_id` varchar(64),
	`pick_sales_no` varchar(64),
	`operate_flag` varchar(64),
	`operate_msg` text,
	`ex_field1` text,
	`ex_field2` text,
	`ex_field3` text,
	`ex_field4` text,
	`ex_field5` text,
	`ex_field7` text,
	`ex_field11` text,
	`ex_field12` text,
	`ex_field14` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `pre_goods_sales_external` (`external_sale_no`)
) COMMENT='商城O2O订单及电话预售单';

-- Lines of an order (sales_id and sales_no: the order's id). pregoodsalesdetails.insert writes the
-- columns from id to ex_field20 of its list.
CREATE TABLE `pre_goods_sales_detail` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`sales_no` varchar(64),
	`ori_sales_no` varchar(64),
	`ori_detail_id` varchar(64),
	`bar_code` varchar(64),
	`goods_id` varchar(64),
	`sales_price` bigint,
	`pay_price` bigint,
	`deal_price` bigint,
	`sales_number` bigint,
	`guide_id` varchar(64),
	`promotion_id` varchar(64),
	`promotion_type` varchar(64),
	`promotion_num` bigint,
	`ispromotion` varchar(64),
	`is_return` varchar(64),
	`is_combine` varchar(64),
	`defeat_back_num` bigint,
	`sales_status` varchar(64),
	`ticket_id` varchar(64),
	`ticket_discount_type` varchar(64),
	`ticket_discount_money` bigint,
	`ticket_num` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	`ex_field19` text,
	`ex_field20` text,
	`external_sale_no` varchar(64),
	`line_no` varchar(64),
	`oto_sales_number` bigint,
	`belong_guider_id` varchar(64),
	`develop_guider_id` varchar(64),
	`pick_guide_id` varchar(64),
	`refund_guider_id` varchar(64),
	PRIMARY KEY (`id`),
	KEY `pre_goods_sales_detail_sales` (`sales_id`)
) COMMENT='商城O2O订单及电话预售单明细';

-- Payments of a mall order (pay_way without the "app" prefix the sale gives it).
CREATE TABLE `pre_goods_sales_pay` (
	`id` varchar(64) NOT NULL,
	`pre_sales_id` varchar(64),
	`pay_way` varchar(64),
	`pay_money` bigint,
	`info2` text,
	`info3` text,
	`info4` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='商城O2O订单支付明细';

-- The mall's promotion results of an order's lines (gift_ticket_flag: discount, gift or ticket), matched
-- to the sale's lines by line number.
CREATE TABLE `pre_goods_sales_detail_promotion` (
	`id` varchar(64) NOT NULL,
	`pre_sales_id` varchar(64),
	`line_no` varchar(64),
	`gift_line_no` varchar(64),
	`promotion_code` varchar(64),
	`goods_bar_code` varchar(64),
	`gift_bar_code` varchar(64),
	`ticket_no` varchar(64),
	`gift_ticket_flag` varchar(64),
	`sales_price` bigint,
	`deal_price` bigint,
	`amount` bigint,
	`share_money` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='商城O2O订单促销明细';

-- Promotions of a phone pre-sale's lines; goods.insert.preGoodsSalesPromotion writes the 16 columns.
CREATE TABLE `pre_goods_sales_promotion` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`promotion_share` varchar(64),
	`sales_detail_id` varchar(64),
	`promotion_id` varchar(64),
	`sales_price` bigint,
	`deal_price` bigint,
	`settle_flag` varchar(64),
	`sales_number` bigint,
	`member_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`),
	KEY `pre_goods_sales_promotion_sales` (`sales_id`)
) COMMENT='电话预售单促销';

-- The mall's delivery record of an order (no record: the customer picks it up in a shop); the courier
-- data the POS sends back (synSendOrderToBkShop) is kept in express_*.
CREATE TABLE `goods_sales_delivery` (
	`id` varchar(64) NOT NULL,
	`external_sale_no` varchar(64),
	`delivery_type` varchar(64),
	`express_no` varchar(64),
	`express_code` varchar(64),
	`express_name` text,
	`send_status` varchar(64),
	`send_date` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='销售单物流配送记录';

-- The mall's line number of each line of a sale made of a mall order.
CREATE TABLE `goods_sales_detail_shop_extend` (
	`id` varchar(64) NOT NULL,
	`sales_id` varchar(64),
	`sales_detail_id` varchar(64),
	`goods_id` varchar(64),
	`line_no` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`del_flag` varchar(64) DEFAULT '0',
	PRIMARY KEY (`id`)
) COMMENT='销售明细商城行号';

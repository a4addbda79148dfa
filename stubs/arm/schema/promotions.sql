-- Back office (ARM) stand-in, area "promotions": goods promotions, their details and gift
-- limits, the rule expressions (sys_expr_def) they refer to, special in-prices and the account
-- books a promotion grants. Columns follow the entities (GoodsPromotionBase, GoodsPromotionDetail,
-- GoodsPromotionGift, GoodsSpecialInprice, GoodsPromotionAcctBook) and the SQL of
-- sql/promotions.properties; money in cents. The POS keeps local copies of the first five
-- (syn_table_config rows in data/promotions.sql).

CREATE TABLE `goods_promotion_base` (
	`id` varchar(64) NOT NULL,
	`code` varchar(64),
	`promotion_name` text,
	`promotion_type` varchar(64),
	`promotion_scope` varchar(64),
	`promotion_class` varchar(64),
	`promotion_text` text,
	`start_date` datetime,
	`execute_date` datetime,
	`end_date` datetime,
	`depart_ids` text,
	`whole_sale` varchar(64),
	`isretailsale` varchar(64),
	`card_sale` varchar(64),
	`level` varchar(64),
	`rule_id` text,
	`status` varchar(64),
	`member_level` text,
	`super_member_type` text,
	`send_type` varchar(64),
	`use_promotion_limit` int,
	`use_kick_whole_flag` varchar(64),
	`point_calculate_flag` varchar(64),
	`gift_share_acc_mode` varchar(64),
	`gift_share_ratio` decimal(20,4),
	`goods_share_ratio` decimal(20,4),
	`goods_id` text,
	`number` text,
	`unit` varchar(64),
	`price` bigint,
	`discount_price` text,
	`pre_sales_activity_id` varchar(64),
	`company_id` varchar(64),
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='商品促销';

CREATE TABLE `goods_promotion_detail` (
	`id` varchar(64) NOT NULL,
	`code` varchar(64),
	`promotion_id` varchar(64),
	`rules_id` text,
	`goods_id` text,
	`number` text,
	`promotion_price` text,
	`unit` varchar(64),
	`extra_money` bigint,
	`discount` float,
	`max_discount` float,
	`functions` text,
	`priority_id` varchar(64),
	`isticket` varchar(64),
	`point_ratio` double,
	`limit_num` int,
	`member_kick_whole_flag` varchar(64),
	`reject_promotions` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='商品促销明细';

CREATE TABLE `goods_promotion_gift` (
	`id` varchar(64) NOT NULL,
	`promotion_id` varchar(64),
	`shop_id` varchar(64),
	`goods_id` varchar(64),
	`type` varchar(64),
	`status` varchar(64),
	`gift_maxnum` int,
	`gift_maxnum_balance` int,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='促销赠品限购(type: shop/company/member)';

CREATE TABLE `sys_expr_def` (
	`id` varchar(64) NOT NULL,
	`name` text,
	`expr_content` text,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='促销/票券规则表达式';

CREATE TABLE `goods_special_inprice` (
	`id` varchar(64) NOT NULL,
	`goods_id` varchar(64),
	`depart_ids` text,
	`sales_price` bigint,
	`member_price` bigint,
	`start_date` datetime,
	`end_date` datetime,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='特进价';

CREATE TABLE `goods_promotion_acct_book` (
	`id` varchar(64) NOT NULL,
	`promotion_id` varchar(64),
	`acct_book_id` varchar(64),
	`gift_amount` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='促销赠送储值';


CREATE TABLE `ms_super_member_grade_goods` (
	`id` varchar(64) NOT NULL,
	`super_member_id` varchar(64),
	`office_id` varchar(64),
	`goods_id` varchar(64),
	`price_mode` varchar(64),
	`super_sales_price` bigint,
	`fix_sales_price` bigint,
	`fix_discount` bigint,
	`create_by` varchar(64),
	`create_date` datetime,
	`update_by` varchar(64),
	`update_date` datetime,
	`remarks` text,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`)
) COMMENT='超级会员商品价(office_id为空时全部门店)';

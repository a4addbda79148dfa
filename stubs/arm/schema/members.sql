-- Back office (ARM) tables of the area "members": members and their points, member cards (礼金卡)
-- and their sales, member account books (储值卡), point withdraw (积分提现), super members (超级会员),
-- member joint activities (联合新客) and member property checks. Keys in
-- src/main/resources/sql/members.properties. The POS keeps ms_member_level, ms_member_def,
-- ms_card_recharge_log and point_ex_cfg locally too (their H2 DDL is in syn_table_config,
-- stubs/arm/data/members.sql).

-- Columns the member keys write on the core pay details (schema/start.sql)
ALTER TABLE goods_sales_pay_detail ADD COLUMN IF NOT EXISTS pay_date datetime, ADD COLUMN IF NOT EXISTS cashier varchar(64),
	ADD COLUMN IF NOT EXISTS cycle_id varchar(64),
	ADD COLUMN IF NOT EXISTS company_id varchar(64), ADD COLUMN IF NOT EXISTS salesdepart_id varchar(64),
	ADD COLUMN IF NOT EXISTS machine_id varchar(64), ADD COLUMN IF NOT EXISTS member_id varchar(64);

-- 会员等级
CREATE TABLE ms_member_level (
	id varchar(64) NOT NULL,
	no varchar(64) DEFAULT NULL,
	name varchar(100) DEFAULT NULL,
	alias varchar(100) DEFAULT NULL,
	discount decimal(10,4) DEFAULT NULL,
	validity_period decimal(10,2) DEFAULT NULL,
	loyalty_point_start decimal(18,2) DEFAULT NULL,
	loyalty_multiple decimal(10,4) DEFAULT NULL,
	auto_upgrad varchar(10) DEFAULT NULL,
	recommend_reward_limit int DEFAULT 0,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员; ex_field12 超级会员等级, ex_field13 超级会员状态 (effective/ineffective), ex_field14 超级会员实例
CREATE TABLE ms_member_def (
	id varchar(64) NOT NULL,
	no varchar(64) DEFAULT NULL,
	card_id varchar(64) DEFAULT NULL,
	level_id varchar(64) DEFAULT NULL,
	type_id varchar(64) DEFAULT NULL,
	name varchar(100) DEFAULT NULL,
	sex varchar(2) DEFAULT NULL,
	birthday datetime DEFAULT NULL,
	mobile varchar(32) DEFAULT NULL,
	company_id varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	salesman_id varchar(64) DEFAULT NULL,
	status varchar(10) DEFAULT '1',
	channel varchar(64) DEFAULT NULL,
	balance bigint DEFAULT 0,
	exchange_balance bigint DEFAULT 0,
	total_recharge_amount bigint DEFAULT 0,
	total_gift_amount bigint DEFAULT 0,
	total_cumsume_amount bigint DEFAULT 0,
	remain_point_amount decimal(18,2) DEFAULT 0,
	total_point_amount decimal(18,2) DEFAULT 0,
	ex_field12 varchar(64) DEFAULT NULL,
	ex_field13 varchar(64) DEFAULT NULL,
	ex_field14 varchar(64) DEFAULT NULL,
	ex_field15 varchar(64) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_member_no (no),
	KEY idx_member_mobile (mobile)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员宝宝; baby_birth yyyy-MM-dd
CREATE TABLE ms_member_baby (
	id varchar(64) NOT NULL,
	member_id varchar(64) NOT NULL,
	baby_name varchar(100) DEFAULT NULL,
	baby_birth varchar(20) DEFAULT NULL,
	sex varchar(2) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_member_baby_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 公司 (the root of the shops' company_id), with the logo the POS shows for its members
CREATE TABLE sys_company (
	id varchar(64) NOT NULL,
	name varchar(100) DEFAULT NULL,
	logo varchar(255) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员卡（储值金）变动日志
CREATE TABLE ms_member_card_log (
	id varchar(64) NOT NULL,
	member_id varchar(64) DEFAULT NULL,
	member_no varchar(64) DEFAULT NULL,
	card_id varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	before_balance bigint DEFAULT 0,
	recharge_amount bigint DEFAULT 0,
	gift_amount bigint DEFAULT 0,
	after_balance bigint DEFAULT 0,
	before_recharge_balance bigint DEFAULT 0,
	after_recharge_balance bigint DEFAULT 0,
	before_gift_balance bigint DEFAULT 0,
	after_gift_balance bigint DEFAULT 0,
	oper_type varchar(10) DEFAULT NULL,
	pay_type varchar(64) DEFAULT NULL,
	pay_seq varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	channel varchar(64) DEFAULT NULL,
	refund_log_id varchar(64) DEFAULT NULL,
	gift_ticket_id varchar(64) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_member_card_log_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员积分流水; bill_id 销售单号, number 变动积分, balance 变动前积分
CREATE TABLE ms_loyalty_point_record (
	id varchar(64) NOT NULL,
	member_id varchar(64) DEFAULT NULL,
	number decimal(18,2) DEFAULT 0,
	opr varchar(64) DEFAULT NULL,
	info varchar(255) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	bill_id varchar(64) DEFAULT NULL,
	bill_type varchar(64) DEFAULT NULL,
	add_total_number decimal(18,2) DEFAULT 0,
	balance decimal(18,2) DEFAULT 0,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_point_record_bill (bill_id),
	KEY idx_point_record_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 积分提现记录: one row per withdrawn sale
CREATE TABLE goods_sales_point_withdraw (
	id varchar(64) NOT NULL,
	sales_id varchar(64) NOT NULL,
	sales_date datetime DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	salesdepart_id varchar(64) DEFAULT NULL,
	real_pay decimal(18,2) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	number decimal(18,2) DEFAULT 0,
	exchange_money decimal(18,2) DEFAULT 0,
	exchange_ratio varchar(20) DEFAULT NULL,
	withdraw_type varchar(2) DEFAULT NULL,
	pay_way varchar(64) DEFAULT NULL,
	withdraw_guide_id varchar(64) DEFAULT NULL,
	info varchar(255) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_point_withdraw_sales (sales_id),
	KEY idx_point_withdraw_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 积分抵现配置; entity_type SPECIAL with entity_class freight allows points to pay the freight
CREATE TABLE point_ex_cfg (
	id varchar(64) NOT NULL,
	entity_type varchar(64) DEFAULT NULL,
	entity_class varchar(64) DEFAULT NULL,
	entity_id varchar(64) DEFAULT NULL,
	entity_code varchar(64) DEFAULT NULL,
	external_code varchar(64) DEFAULT NULL,
	entity_name varchar(100) DEFAULT NULL,
	is_allow varchar(2) DEFAULT '1',
	status varchar(2) DEFAULT '1',
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 收款单的使用明细 (静态码支付使用的收款单); status 1 有效
CREATE TABLE receive_payment_pay_detail (
	id varchar(64) NOT NULL,
	sales_id varchar(64) DEFAULT NULL,
	receive_payment_id varchar(64) DEFAULT NULL,
	pay_id varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	machine_id varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	pay_date datetime DEFAULT NULL,
	before_money bigint DEFAULT 0,
	use_money bigint DEFAULT 0,
	after_money bigint DEFAULT 0,
	cashier_id varchar(64) DEFAULT NULL,
	status varchar(2) DEFAULT '1',
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_receive_payment_pay_sales (sales_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 礼金卡; status 20 待激活, 30 已销售; balance 总余额 (卡金额和赠送的金额), par_balance 剩余面值, card_balance 卡金额
CREATE TABLE ms_card_def (
	id varchar(64) NOT NULL,
	card_no varchar(64) NOT NULL,
	card_cert varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	status varchar(10) DEFAULT '20',
	balance bigint DEFAULT 0,
	par_balance bigint DEFAULT 0,
	card_balance bigint DEFAULT 0,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	UNIQUE KEY uk_card_no (card_no),
	KEY idx_card_cert (card_cert)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 礼金卡交易日志; oper_type 3 消费, A 消费退款, 7 充值
CREATE TABLE ms_card_log (
	id varchar(64) NOT NULL,
	sales_no varchar(64) DEFAULT NULL,
	card_id varchar(64) DEFAULT NULL,
	card_no varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	machine_id varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	before_balance bigint DEFAULT 0,
	amount bigint DEFAULT 0,
	after_balance bigint DEFAULT 0,
	oper_type varchar(10) DEFAULT NULL,
	gift_amount bigint DEFAULT 0,
	pay_type varchar(64) DEFAULT NULL,
	pay_seq varchar(64) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_card_log_card (card_no),
	KEY idx_card_log_sales (sales_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 礼金卡充值记录, written by the POS into its local table (POS2ARM)
CREATE TABLE ms_card_recharge_log (
	id varchar(64) NOT NULL,
	member_id varchar(64) DEFAULT NULL,
	member_no varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	before_balance bigint DEFAULT 0,
	recharge_amount bigint DEFAULT 0,
	after_balance bigint DEFAULT 0,
	gift_amount bigint DEFAULT 0,
	oper_type varchar(10) DEFAULT NULL,
	pay_type varchar(64) DEFAULT NULL,
	pay_seq varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	card_id varchar(64) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	status varchar(20) DEFAULT NULL,
	type varchar(20) DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	machine_id varchar(64) DEFAULT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 礼金卡销售单; pay_status 0 待支付, 1 已支付
CREATE TABLE ms_card_sales (
	id varchar(64) NOT NULL,
	salesdepart_id varchar(64) DEFAULT NULL,
	machine_id varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	member_no varchar(64) DEFAULT NULL,
	member_mobile varchar(32) DEFAULT NULL,
	cashier_id varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	real_pay bigint DEFAULT 0,
	pay_status varchar(2) DEFAULT '0',
	sales_date datetime DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ms_card_sales_detail (
	id varchar(64) NOT NULL,
	sales_id varchar(64) NOT NULL,
	ms_card_id varchar(64) DEFAULT NULL,
	ms_card_no varchar(64) DEFAULT NULL,
	price bigint DEFAULT 0,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_card_sales_detail (sales_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 储值卡配置; type GOODS/SERVICE; entity_type DDL 商品, BDL 品牌, KDL 类别, GDL 全场, goods_list the ids;
-- use_office_mode 2 office_ids only, 3 the opening office only; use_price_mode deal/origin
CREATE TABLE ms_acct_book_config (
	id varchar(64) NOT NULL,
	code varchar(64) DEFAULT NULL,
	name varchar(100) DEFAULT NULL,
	type varchar(20) DEFAULT NULL,
	entity_type varchar(10) DEFAULT NULL,
	goods_list varchar(2000) DEFAULT NULL,
	service_list varchar(2000) DEFAULT NULL,
	use_price_mode varchar(20) DEFAULT NULL,
	use_office_mode varchar(2) DEFAULT NULL,
	office_ids varchar(2000) DEFAULT NULL,
	use_start_time datetime DEFAULT NULL,
	use_end_time datetime DEFAULT NULL,
	status varchar(2) DEFAULT '1',
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员储值卡 (one per member and config); office_id the opening office
CREATE TABLE ms_acct_book_def (
	id varchar(64) NOT NULL,
	name varchar(100) DEFAULT NULL,
	member_id varchar(64) NOT NULL,
	acct_id varchar(64) DEFAULT NULL,
	acct_config_id varchar(64) DEFAULT NULL,
	card_no varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	rechargel_amount bigint DEFAULT 0,
	gift_amount bigint DEFAULT 0,
	balance bigint DEFAULT 0,
	gift_balance bigint DEFAULT 0,
	available_credit bigint DEFAULT NULL,
	eff_time datetime DEFAULT NULL,
	expire_time datetime DEFAULT NULL,
	status varchar(2) DEFAULT '1',
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_acct_book_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 储值卡使用记录; oper_type 3 消费, B 退款
CREATE TABLE ms_acct_book_log (
	id varchar(64) NOT NULL,
	member_id varchar(64) DEFAULT NULL,
	member_no varchar(64) DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	before_balance bigint DEFAULT 0,
	amount bigint DEFAULT 0,
	after_balance bigint DEFAULT 0,
	oper_type varchar(10) DEFAULT NULL,
	pay_type varchar(64) DEFAULT NULL,
	pay_seq varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	acct_book_def_id varchar(64) DEFAULT NULL,
	before_real_balance bigint DEFAULT 0,
	real_amount bigint DEFAULT 0,
	after_real_balance bigint DEFAULT 0,
	before_gift_balance bigint DEFAULT 0,
	gift_amount bigint DEFAULT 0,
	after_gift_balance bigint DEFAULT 0,
	use_gift_balance bigint DEFAULT 0,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_acct_book_log_def (acct_book_def_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员授信（信用）订单; status 3 已还款
CREATE TABLE credit_order (
	id varchar(64) NOT NULL,
	sales_id varchar(64) DEFAULT NULL,
	ori_sales_id varchar(64) DEFAULT NULL,
	acct_def_id varchar(64) DEFAULT NULL,
	sales_depart_id varchar(64) DEFAULT NULL,
	pay_money bigint DEFAULT 0,
	credit_money bigint DEFAULT 0,
	repayment_money bigint DEFAULT 0,
	remainder_money bigint DEFAULT 0,
	member_id varchar(64) DEFAULT NULL,
	status varchar(2) DEFAULT NULL,
	credit_date datetime DEFAULT NULL,
	last_repayment_date datetime DEFAULT NULL,
	machine_id varchar(64) DEFAULT NULL,
	cashier_id varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	order_type varchar(20) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_credit_order_sales (sales_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员等级卡; active_mode immediately/firstuse; validate_unit day/month/year;
-- account_mode byday/single/bymonth/byyear; status yes/no; sales_shop_ids empty = every shop
CREATE TABLE ms_super_member_grade (
	id varchar(64) NOT NULL,
	grade_name varchar(100) DEFAULT NULL,
	grade_price bigint DEFAULT 0,
	consume_limit bigint DEFAULT 0,
	out_limit_scale decimal(10,4) DEFAULT NULL,
	active_mode varchar(20) DEFAULT NULL,
	buy_channel varchar(64) DEFAULT NULL,
	buy_start_date datetime DEFAULT NULL,
	buy_end_date datetime DEFAULT NULL,
	status varchar(10) DEFAULT 'yes',
	validate_unit varchar(10) DEFAULT NULL,
	validate_count bigint DEFAULT NULL,
	account_mode varchar(20) DEFAULT NULL,
	account_mode_step bigint DEFAULT NULL,
	is_come_on varchar(10) DEFAULT 'no',
	is_break varchar(10) DEFAULT 'no',
	description varchar(500) DEFAULT NULL,
	account_day int DEFAULT NULL,
	member_level_id varchar(64) DEFAULT NULL,
	sales_shop_ids varchar(2000) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员门店特价
CREATE TABLE ms_super_member_grade_special (
	id varchar(64) NOT NULL,
	grade_id varchar(64) NOT NULL,
	office_id varchar(64) NOT NULL,
	grade_special_price bigint DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员手动续费配置: the grade a member of ori_grade_id may renew to, at grade_price
CREATE TABLE ms_super_member_renew_config (
	id varchar(64) NOT NULL,
	ori_grade_id varchar(64) NOT NULL,
	grade_id varchar(64) NOT NULL,
	grade_price bigint DEFAULT 0,
	office_ids varchar(2000) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员权益; entity_id the grade; event buy/renewal/shop/exclusive
CREATE TABLE ms_super_member_reward (
	id varchar(64) NOT NULL,
	entity_id varchar(64) NOT NULL,
	event varchar(20) DEFAULT NULL,
	reward_type varchar(20) DEFAULT NULL,
	reward_name varchar(100) DEFAULT NULL,
	reward_value varchar(64) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员实例（购买、续费、退卡记录）; instance_status paywaiting/ineffective/effective/refund;
-- org_instance_id the instance renewed, return_instance_id the instance a refund row refunds
CREATE TABLE ms_super_member_instance (
	id varchar(64) NOT NULL,
	pay_sales_no varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	member_level_id varchar(64) DEFAULT NULL,
	return_instance_id varchar(64) DEFAULT NULL,
	org_instance_id varchar(64) DEFAULT NULL,
	guide_id varchar(64) DEFAULT NULL,
	price bigint DEFAULT 0,
	pay_date datetime DEFAULT NULL,
	effective_date datetime DEFAULT NULL,
	invalidate_date datetime DEFAULT NULL,
	settle_date datetime DEFAULT NULL,
	office_id varchar(64) DEFAULT NULL,
	discount_money bigint DEFAULT 0,
	ticket_money bigint DEFAULT 0,
	sale_type varchar(20) DEFAULT NULL,
	instance_status varchar(20) DEFAULT NULL,
	member_sales_no varchar(64) DEFAULT NULL,
	super_grade_id varchar(64) DEFAULT NULL,
	grade_name varchar(100) DEFAULT NULL,
	grade_price bigint DEFAULT 0,
	consume_limit bigint DEFAULT 0,
	out_limit_scale decimal(10,4) DEFAULT NULL,
	active_mode varchar(20) DEFAULT NULL,
	buy_channel varchar(64) DEFAULT NULL,
	buy_start_date datetime DEFAULT NULL,
	buy_end_date datetime DEFAULT NULL,
	validate_unit varchar(10) DEFAULT NULL,
	validate_count bigint DEFAULT NULL,
	account_mode varchar(20) DEFAULT NULL,
	account_mode_step bigint DEFAULT NULL,
	is_come_on varchar(10) DEFAULT NULL,
	is_break varchar(10) DEFAULT NULL,
	description varchar(500) DEFAULT NULL,
	account_day int DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_super_instance_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员账期: the consume limit of one period of an instance (buy_id)
CREATE TABLE ms_super_member_account_list (
	id varchar(64) NOT NULL,
	super_grade_id varchar(64) DEFAULT NULL,
	buy_id varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	account_id varchar(20) DEFAULT NULL,
	account_start_date datetime DEFAULT NULL,
	account_end_date datetime DEFAULT NULL,
	consume_limit bigint DEFAULT 0,
	remainder_consume_limit bigint DEFAULT 0,
	over_consume_limit bigint DEFAULT 0,
	effective_date datetime DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_super_account_member (member_id, account_start_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员账期额度变动日志
CREATE TABLE ms_super_member_account_log (
	id varchar(64) NOT NULL,
	member_id varchar(64) DEFAULT NULL,
	account_list_id varchar(64) DEFAULT NULL,
	before_consume_limit bigint DEFAULT 0,
	after_consume_limit bigint DEFAULT 0,
	matter_type varchar(64) DEFAULT NULL,
	sales_no varchar(64) DEFAULT NULL,
	info varchar(255) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员购买用券的分账
CREATE TABLE ms_super_member_instance_ticket_apportion (
	id varchar(64) NOT NULL,
	instance_id varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	ticket_id varchar(64) DEFAULT NULL,
	discount_money decimal(18,2) DEFAULT NULL,
	brand_id varchar(64) DEFAULT NULL,
	brand_radio decimal(18,4) DEFAULT NULL,
	brand_money decimal(18,2) DEFAULT NULL,
	provider_id varchar(64) DEFAULT NULL,
	provider_radio decimal(18,4) DEFAULT NULL,
	provider_money decimal(18,2) DEFAULT NULL,
	company_radio decimal(18,4) DEFAULT NULL,
	company_money decimal(18,2) DEFAULT NULL,
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT NULL,
	update_by varchar(64) DEFAULT NULL,
	update_date datetime DEFAULT NULL,
	remarks varchar(255) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 券的分摊规则 (goods_ticket_classify.share_rule_id); type 33 money1/2/5 are ratios in ten-thousandths,
-- type 2 fixed amounts, borne by the provider (money1), the company (money2) and the brand (money5)
CREATE TABLE goods_promotion_share (
	id varchar(64) NOT NULL,
	object varchar(64) DEFAULT NULL,
	type varchar(10) DEFAULT NULL,
	entity_type varchar(64) DEFAULT NULL,
	entity_id varchar(64) DEFAULT NULL,
	money1 bigint DEFAULT NULL,
	money2 bigint DEFAULT NULL,
	money3 bigint DEFAULT NULL,
	money4 bigint DEFAULT NULL,
	money5 bigint DEFAULT NULL,
	specific_flag varchar(10) DEFAULT NULL,
	provider_id varchar(64) DEFAULT NULL,
	company_id varchar(64) DEFAULT NULL,
	brand_id varchar(64) DEFAULT NULL,
	kind_id varchar(64) DEFAULT NULL,
	goods_id varchar(64) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 超级会员权益发放失败日志
CREATE TABLE ms_super_send_fail_log (
	id varchar(64) NOT NULL,
	sales_no varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	instance_id varchar(64) DEFAULT NULL,
	status varchar(2) DEFAULT NULL,
	error_log varchar(256) DEFAULT NULL,
	type varchar(20) DEFAULT NULL,
	send_service_card_flag varchar(2) DEFAULT NULL,
	send_card_effect_flag varchar(2) DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	create_by varchar(64) DEFAULT NULL,
	create_date datetime DEFAULT CURRENT_TIMESTAMP,
	update_by varchar(64) DEFAULT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 联合新客活动 (served by getMemberJointData); start_time/end_time in epoch seconds;
-- shop_ids comma separated; buy_tips_type 0 no reminder
CREATE TABLE ms_member_joint_activity (
	id bigint NOT NULL,
	goods_id bigint DEFAULT NULL,
	goods_name varchar(100) DEFAULT NULL,
	main_img_url varchar(255) DEFAULT NULL,
	rule_no varchar(64) DEFAULT NULL,
	brand_type varchar(64) DEFAULT NULL,
	buy_tips_type varchar(10) DEFAULT NULL,
	channel_id varchar(64) DEFAULT NULL,
	shop_ids varchar(2000) DEFAULT NULL,
	start_time bigint DEFAULT NULL,
	end_time bigint DEFAULT NULL,
	status int DEFAULT 1,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ms_member_joint_activity_goods (
	id varchar(64) NOT NULL,
	activity_id bigint NOT NULL,
	bar_code varchar(64) DEFAULT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 联合新客参与记录; record_type pre (预约) or sales (购买); refund_status 0 未退, 1 已退
CREATE TABLE ms_member_joint_record (
	id varchar(64) NOT NULL,
	brand_type varchar(64) DEFAULT NULL,
	platform_brand varchar(64) DEFAULT NULL,
	member_id varchar(64) DEFAULT NULL,
	rule_no varchar(64) DEFAULT NULL,
	sales_id varchar(64) DEFAULT NULL,
	record_type varchar(10) DEFAULT NULL,
	refund_status varchar(2) DEFAULT '0',
	create_date datetime DEFAULT NULL,
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id),
	KEY idx_joint_record_member (member_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 会员资产验证配置; level_id empty = every member level; verify_flag 1 验证
CREATE TABLE ms_member_property_verify_config (
	id varchar(64) NOT NULL,
	business_type varchar(64) NOT NULL,
	level_id varchar(64) DEFAULT NULL,
	verify_flag varchar(2) DEFAULT '1',
	del_flag char(1) DEFAULT '0',
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

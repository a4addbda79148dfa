-- Back office (ARM) tables of the area "printing": the POP posters the back office
-- imports for the shops (service getPopDataPage, stubs/java/standin/arm/PrintingServices.java). Columns
-- follow PopData and PopDataDetail. Only the back office keeps them. The price labels read the goods
-- tables of the core; the settings of the area (label and POP templates, the object store) are rows of
-- the core's sys_office_config and sys_param (stubs/arm/data/printing.sql).

-- POP海报: one poster of a goods in an import batch (import_no); office_id null for every shop.
CREATE TABLE `pop_data` (
	`id` varchar(64) NOT NULL,
	`import_no` varchar(64),
	`office_id` varchar(64),
	`goods_name` text,
	`bar_code` varchar(64),
	`pop_info` text,
	`pop_effective_date` text,
	`style` varchar(64),
	`copies` int,
	`create_by` varchar(64),
	`create_date` datetime,
	`del_flag` varchar(64),
	PRIMARY KEY (`id`),
	KEY `pop_data_import_no` (`import_no`)
) COMMENT='POP海报';

-- POP海报明细: the offers a poster shows, in sort order.
CREATE TABLE `pop_data_detail` (
	`id` varchar(64) NOT NULL,
	`pop_data_id` varchar(64),
	`pop_requirement` text,
	`pop_content` text,
	`remarks` text,
	`sort` int,
	PRIMARY KEY (`id`),
	KEY `pop_data_detail_pop` (`pop_data_id`)
) COMMENT='POP海报明细';

/*
 * Lombok data holder with one field per column. synOrder is a primitive long, so a missing order
 * reads as 0 and sorts before every positive order.
 */
package com.pos.datasyn;

import lombok.Data;

/**
 * One row of syn_table_config: how a table is synchronised between the back office (ARM) and
 * the POS. Cached by Global.initSynTableConifg under lower-case table names.
 */
@Data
public class SynTableConfig {

    private String id;
    private String synType;         //同步方向 ARM2POS / POS2ARM
    private String tableName;       //表名(小写)
    private String columnList;      //同步字段列表
    private String tableDdl;        //建表语句
    private String synGroup;        //同步分组
    private long synOrder;          //同步顺序
    private String condition;       //覆盖条件 cover_condition
    private String remarks;         //备注
    private String delFlag;         //删除标记
    private String fileName;        //文件名
    private String synChannel;      //同步通道(db/file)

}

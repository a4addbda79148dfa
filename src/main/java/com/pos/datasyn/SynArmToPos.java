/*
 * Lombok @Data supplies accessors, equals, hashCode and toString. id is a primitive long, so an
 * unset id reads as 0, and all the times are kept as strings, not dates.
 */
package com.pos.datasyn;

import lombok.Data;

/**
 * One command of syn_arm_to_pos, sent by the back office to this POS, and its outcome as written
 * to syn_arm_to_pos_log.
 */
@Data
public class SynArmToPos {

    private long id;
    private String synTo;           //目标收银机
    private String operation;       //操作类型
    private String context;         //内容
    private String createDate;      //创建时间
    private String tableName;       //表名
    private String dataId;          //数据条件
    private String txId;            //批次号
    private String curTime;         //服务器当前时间
    private String status;          //处理状态 SUCCESS / ERROR
    private String statusDesc;      //处理说明
    private String statusTime;      //处理时间

}

/*
 * Plain Lombok data holder. All three fields are strings and are null when not set.
 */
package com.pos.datasyn;

import lombok.Data;

/**
 * Request of the front end to resynchronise a group of tables (Global.repairSynH2DB).
 */
@Data
public class SynDataInfoConfig {

    private String tableName;       //表名
    private String remarks;         //备注
    private String synTable;        //同步表分组,按此拆分成具体的表

}

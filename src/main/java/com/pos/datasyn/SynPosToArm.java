/*
 * Lombok data holder of just a row id and the change content.
 */
package com.pos.datasyn;

import lombok.Data;

/**
 * One change row of syn_pos_to_arm, sent from this POS to the back office.
 */
@Data
public class SynPosToArm {

    private String id;
    private String context;         //变更内容

}

/*
 * Declares an empty interface in the goods service package, with no methods.
 */
package com.belbelio.pos.goods.service;

public interface GoodsService {

}

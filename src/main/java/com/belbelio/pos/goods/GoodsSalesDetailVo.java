/*
 * Extends the sale detail with one status-name text field for display, exposed through a
 * package-private class's getter and setter.
 */
package com.belbelio.pos.goods;

/*
一个小票单号对应多个记录
 */
class GoodsSalesDetailVo extends GoodsSalesDetail {



    private String goodsStatusName;



    public void setGoodsStatusName(String goodsStatusName) {
        this.goodsStatusName = goodsStatusName;
    }

    public String getGoodsStatusName(){
        return this.goodsStatusName;
    }




}

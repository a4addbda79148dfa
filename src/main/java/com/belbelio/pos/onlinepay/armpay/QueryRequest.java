/*
 * Carries the parameters of a transaction query as a serializable bean of six String fields.
 * Lombok generates equals, hashCode and toString over all six instance fields. The hand-written
 * accessors below take the place of the getters and setters Lombok would otherwise generate.
 */
package com.belbelio.pos.onlinepay.armpay;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
                @Getter
                @EqualsAndHashCode
                @ToString
                public class QueryRequest implements Serializable {
                private static final long serialVersionUID = 8488386754080152210L;
                private String requestSn;
                private String tranId;
                private String queryType;
                private String merchantCode;
                /**
                 * The field holds text, so callers supply the yyyy-MM-dd HH:mm:ss form themselves;
                 * nothing in this class checks it.
                 */
                @JSONField(format = "yyyy-MM-dd HH:mm:ss")
                private String queryDate;
                private String deviceId;

        /**
         * Lombok skips any accessor that already exists, so these methods are the ones in use;
         * deleting them would fall back to identical generated ones.
         */
        public String getRequestSn() {
                return requestSn;
                }

        public String getTranId() {
                return tranId;
                }

        public String getQueryType() {
                return queryType;
                }

        public String getMerchantCode() {
                return merchantCode;
                }

        public String getQueryDate() {
                return queryDate;
                }

        public String getDeviceId() {
                return deviceId;
                }

        public void setRequestSn(String requestSn) {
                this.requestSn = requestSn;
                }

        public void setTranId(String tranId) {
                this.tranId = tranId;
                }

        public void setQueryType(String queryType) {
                this.queryType = queryType;
                }

        public void setMerchantCode(String merchantCode) {
                this.merchantCode = merchantCode;
                }

        public void setQueryDate(String queryDate) {
                this.queryDate = queryDate;
                }

        public void setDeviceId(String deviceId) {
                this.deviceId = deviceId;
                }

}

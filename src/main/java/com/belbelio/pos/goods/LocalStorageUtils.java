/*
 * Key-value cache kept in a table of the local H2 database, offered as get, set, remove, list-all
 * and clear calls that each return a JSON result string. Each call opens its own connection, runs
 * its named statements and closes the connection in finally, so no state is kept between calls.
 * Failures are logged and turned into an error result instead of being thrown. The calls that
 * write commit before they report success.
 */
package com.belbelio.pos.goods;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.utils.jsonresult.JsonResultFactory;
import com.belbelio.pos.tmp.entity.StorageItem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalStorageUtils {

    private static Logger LOG = LogManager.getLogger(LocalStorageUtils.class);

    /**
     * 查询当班缓存
     *
     * @param key key
     * @return 结果
     */
    public static String getItem(String key) {
        Connection localH2DBConn = null;
        // A missing key yields a success result holding an empty string, which looks the same as a
        // key stored with an empty value.
        String value = "";
        try {
            localH2DBConn = DataBaseHelper.getLocalH2DBConn();
            StorageItem storageItem = DataBaseHelper.queryOne(localH2DBConn, StorageItem.class,
                    "localStorageH2.get", new Object[]{key});
            if (storageItem != null) {
                value = storageItem.getItemValue();
            } else {
                value = "";
            }
            return JSON.toJSONString(JsonResultFactory.success("查询缓存成功", value));
        } catch (Exception e) {
            LOG.error("查询缓存失败。", e);
            return JSON.toJSONString(JsonResultFactory.error("查询缓存失败"));
        } finally {
            try {
                // DbUtils.close does nothing for a null connection, which covers the case where
                // opening the connection failed.
                DbUtils.close(localH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 删除当班缓存
     *
     * @param key key
     * @return 结果
     */
    public static String removeItem(String key) {
        Connection localH2DBConn = null;
        try {
            localH2DBConn = DataBaseHelper.getLocalH2DBConn();
            DataBaseHelper.delete(localH2DBConn, "localStorageH2.delete", true, new Object[]{key});

            // The delete is committed here; an exception before this point closes the connection
            // without committing.
            localH2DBConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("删除缓存成功"));
        } catch (Exception e) {
            LOG.error("删除缓存失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("删除缓存失败"));
        } finally {
            try {
                DbUtils.close(localH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 保存当班缓存
     *
     * @param key   key
     * @param value value
     * @return 结果
     */
    public static String setItem(String key, String value) {
        Connection localH2DBConn = null;
        try {
            localH2DBConn = DataBaseHelper.getLocalH2DBConn();

            // Counts first, then updates or inserts: an existing key has its value overwritten, so
            // setting the same key twice does not add a second row.
            Long count = (Long) DataBaseHelper.queryOneColumn(localH2DBConn, "localStorageH2.getCount",
                    new Object[]{key});
            if (count > 0) {
                DataBaseHelper.update(localH2DBConn, "localStorageH2.update", true, new Object[]{value, key});
            } else {
                DataBaseHelper.save(localH2DBConn, "localStorageH2.insert", true, new Object[]{key, value});
            }

            localH2DBConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("保存缓存成功"));
        } catch (Exception e) {
            LOG.error("保存缓存失败。", e);
            return JSON.toJSONString(JsonResultFactory.error("保存缓存失败"));
        } finally {
            try {
                DbUtils.close(localH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 所有缓存
     *
     * @return 当班缓存
     */
    public static String allItems() {
        Connection localH2DBConn = null;
        try {
            localH2DBConn = DataBaseHelper.getLocalH2DBConn();
            // Every stored item is returned as a list inside the success result.
            List<StorageItem> allItems = DataBaseHelper.queryAll(localH2DBConn, StorageItem.class,
                    "localStorageH2.allItems", new Object[]{});

            return JSON.toJSONString(JsonResultFactory.success("查询缓存成功", allItems));
        } catch (Exception e) {
            LOG.error("查询缓存失败。", e);
            return JSON.toJSONString(JsonResultFactory.error("查询缓存失败"));
        } finally {
            try {
                DbUtils.close(localH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

    /**
     * 清空当班缓存
     *
     * @return 结果
     */
    public static String clear() {
        Connection localH2DBConn = null;
        try {
            localH2DBConn = DataBaseHelper.getLocalH2DBConn();
            // Removes every entry, not just one key, and commits before reporting success.
            DataBaseHelper.delete(localH2DBConn, "localStorageH2.clear", true, new Object[]{});

            localH2DBConn.commit();
            return JSON.toJSONString(JsonResultFactory.success("清除缓存成功"));
        } catch (Exception e) {
            LOG.error("清除缓存失败：", e);
            return JSON.toJSONString(JsonResultFactory.error("清除缓存失败"));
        } finally {
            try {
                DbUtils.close(localH2DBConn);
            } catch (SQLException e) {
                LOG.error("关闭数据库连接失败：", e);
            }
        }
    }

}

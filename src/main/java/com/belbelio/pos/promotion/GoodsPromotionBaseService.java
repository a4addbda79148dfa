/*
 * Looks up promotion and special prices for point-of-sale goods, and evaluates stored rule
 * expressions. Promotion rows come from the local H2 database. They come from MySQL instead when a
 * pre-sale activity JSON is given, or, for the limit queries, when Global.networkCheck() is true.
 * getPromotionPrice is the main pricing path: it queries candidate promotions and merges in "prm"
 * promotions whose goods codes convertPrmGoodsCode rewrites to goods ids. It then drops rows
 * through the eligibility rules and packagePromMemberLimitNum, narrows each row by member level
 * with filterDiscountMemberLevel, and takes the price from the first row that survives. Rule text
 * is cached in Global by rule id and loaded through getExprContent and clobToString on a miss.
 */
package com.belbelio.pos.promotion;

import com.alibaba.fastjson.JSON;
import com.belbelio.common.config.Global;
import com.belbelio.common.jdbc.DataBaseHelper;
import com.belbelio.common.rule.ExprSupport;
import com.belbelio.common.utils.CommonUtils;
import com.belbelio.pos.goods.GoodsBase;
import com.belbelio.pos.goods.GoodsInvStock;
import com.belbelio.pos.goods.entity.PreSalesActivity;
import com.belbelio.pos.login.Shop;
import com.belbelio.pos.msmember.MsMemberDef;
import com.belbelio.pos.msmember.MsMemberUtils;

import groovy.lang.Binding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.jdbc.JdbcClob;
import org.h2.util.StringUtils;

/**
 * Holds only static helpers; apart from the logger, the only shared state is in Global: the cached
 * current shop and the rule texts.
 */
public class GoodsPromotionBaseService {
	private static Logger LOG = LogManager.getLogger(GoodsPromotionBaseService.class);

	/**
	 * Returns promotion bases for a shop, or for a pre-sale activity when preSalesActivity holds
	 * its JSON. After the query, each row is marked with preTypeStatus, and prm-scoped rows of
	 * type "25" have their goods codes rewritten in place, so the returned list is the same list
	 * that was queried.
	 */
	public static List<GoodsPromotionBase> findList(String shopId, String preSalesActivity) throws SQLException {
		Connection conn = null;
    	List<GoodsPromotionBase> goodsPromotionBaseList = null;
		try {
	        PreSalesActivity salesActivity = null;
	        // A null or empty JSON leaves salesActivity null, which selects the local H2 path.
	        if (!StringUtils.isNullOrEmpty(preSalesActivity)) {
	            salesActivity = JSON.parseObject(preSalesActivity, PreSalesActivity.class);
	        }
	        if (null == salesActivity) {
	            conn = DataBaseHelper.getLocalH2DBConn();
				Shop shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[]{shopId});
				// For shop type "6", the first query argument is the current time plus one
				// calendar year instead of the current time; the second argument stays the current
				// time.
				if (null != shop && "6".equals(shop.getShopType())) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.YEAR, 1);
					Date date = new Date(c.getTimeInMillis());
					String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
					goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaseTest.query",
					new Object[]{beginDate, Global.getCurDateTime()});
				} else {
					goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class,  "GoodsPromotionBaselist.query",
						new Object[]{Global.getCurDateTime(), Global.getCurDateTime()});
				}
	        } else {
                // Pre-sale activity promotions are read from MySQL, and convertPrmGoodsCode later
                // reuses this same connection for its goods lookup.
                conn = DataBaseHelper.getMysqlConn();

	            // The activity's start and end dates are formatted by Global.getCurDateTime and
	            // bound as the query window; promotion flag "1" picks a query that also takes the
	            // end date as its first argument.
	            String beginDate = Global.getCurDateTime(salesActivity.getSalesStartDate());
	            String endDate = Global.getCurDateTime(salesActivity.getSalesEndDate());
	            if ("1".equals(salesActivity.getPromotionFlag())) {
	                goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselist.queryPreActivity",
	                    new Object[]{endDate, salesActivity.getId(), beginDate, endDate});
	            } else {
					goodsPromotionBaseList = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselist.selectPreActivity",
						new Object[]{salesActivity.getId(), beginDate, endDate});
	            }
	        }

			if (CommonUtils.isNotEmptyForList(goodsPromotionBaseList)) {
				for (final GoodsPromotionBase goodsPromotionBase : goodsPromotionBaseList) {
					// preTypeStatus is "1" only when the start date is strictly before now; a null
					// start date, or one at or after now, gives "0".
					if (null != goodsPromotionBase.getStartDate() && goodsPromotionBase.getStartDate().before(Global.getCurrentDateTime())) {
						goodsPromotionBase.setPreTypeStatus("1");
					} else {
						goodsPromotionBase.setPreTypeStatus("0");
					}
				}
			}

			// Only rows with scope "prm" and type "25" hold prm goods codes. Filtering builds a
			// new list but keeps the same objects, so the rewrite below also changes
			// goodsPromotionBaseList.
			List<GoodsPromotionBase> prmPromotionBaselist = goodsPromotionBaseList.stream().filter(item -> "prm".equals(item.getPromotionScope())).filter(item -> "25".equals(item.getPromotionType())).collect(Collectors.toList());
			if (CommonUtils.isNotEmptyForList(prmPromotionBaselist)) {
				// This must run before the finally block closes conn, because it queries goods on
				// that same connection.
				convertPrmGoodsCode(conn, prmPromotionBaselist);
            }

	    } catch(SQLException e){
	        throw e;
	    } finally {
	        try {
	        	// Closes whichever connection was opened; a close failure is only logged, so it
	        	// does not replace the returned list or the rethrown SQLException.
	        	DbUtils.close(conn);
	        } catch (Exception e) {
	        	LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
	        }
	    }
	    return goodsPromotionBaseList;
	}

	/**
	 * Returns the special in-price for a goods item at a shop. It returns null when no row
	 * matches, stock is short, the needed price is null, or any error occurs. Candidate rows come
	 * from H2 for the current time, and stock is checked in MySQL only after a row matches.
	 */
	public static Long getSpecailInPriceSalse(String goodsId, int salesNum, String memberId, String shopId) throws SQLException  {
		List<GoodsSpecialInprice> goodsSpecialsPricelist;
		Long specailPrice = null;
		Connection mySqlconn = null;
		Connection connH2DB = null;

		try {
				boolean flag = false;
				GoodsSpecialInprice matchedItem = null;
				connH2DB = DataBaseHelper.getLocalH2DBConn();
				goodsSpecialsPricelist = DataBaseHelper.queryAll(connH2DB, GoodsSpecialInprice.class, "GoodsSpecialSalesPrice.query",
					new Object[]{goodsId, Global.getCurDateTime(), Global.getCurDateTime()});
				if(null != goodsSpecialsPricelist && !goodsSpecialsPricelist.isEmpty()) {
					for (final GoodsSpecialInprice item :goodsSpecialsPricelist) {
						// A row with no department list applies to every shop and matches at once;
						// otherwise the shop id must be in its department list. The first match in
						// query order wins.
						if (StringUtils.isNullOrEmpty(item.getDepartIds())) {
							flag = true;
							matchedItem = item;
							break;
						} 
						if (null != item.getDepartIds() && PromotionUtils.isContains(item.getDepartIds(), shopId)) {
							flag = true;
							matchedItem = item;
							break;
						}
					}

					// MySQL is opened only after a row matched, so a goods item with no matching
					// row needs no remote connection.
					if (flag) {
						mySqlconn = DataBaseHelper.getMysqlConn();
						GoodsInvStock goodsInvStock = DataBaseHelper.queryOne(mySqlconn, GoodsInvStock.class, "GoodsSpecialPriceInvStock.query",
						new Object[]{goodsId, shopId});
						// Stock must be strictly greater than salesNum. The price comes from the
						// first row that matched the shop.
						if (null != goodsInvStock && goodsInvStock.getNumber() > salesNum) {
							// Without a member id the sales price is used, and with one the member
							// price. If the chosen price is null, the result stays null rather
							// than falling back to the other price.
							if(StringUtils.isNullOrEmpty(memberId) && null != matchedItem.getSalesPrice()) {
								specailPrice = matchedItem.getSalesPrice();
							} else if (!StringUtils.isNullOrEmpty(memberId) && null !=  matchedItem.getMemberPrice()) {
								specailPrice = matchedItem.getMemberPrice();
							}
						}
					}
				}

				// Both connections are committed only after every read succeeds, and MySQL only if
				// it was opened.
				connH2DB.commit();

				if (mySqlconn != null) {
					mySqlconn.commit();
				}
			} catch (SQLException e) {
				// On a database error, both opened connections are rolled back and the error is
				// logged, then null is returned instead of the exception being thrown.
				try {
					if (null != mySqlconn) {
						mySqlconn.rollback();
					}
					if (null != connH2DB) {
						connH2DB.rollback();
					}
				} catch (SQLException ex) {
					LOG.error("\u83b7\u53d6\u7279\u8fdb\u4ef7\u5931\u8d25\uff01rollback", ex);
				}
				LOG.error("\u8fde\u63a5\u8fdc\u7a0b\u670d\u52a1\u5668\u5931\u8d25,\u83b7\u53d6\u7279\u8fdb\u4ef7\u5931\u8d25\uff01", e);
				return null;
			} catch (Exception e) {
				// Any other exception gets the same rollback, log and null result, so every
				// failure inside the lookup ends in null for the caller.
				try {
					if (null != mySqlconn) {
						mySqlconn.rollback();
					}
					if (null != connH2DB) {
						connH2DB.rollback();
					}
				} catch (SQLException ex) {
					LOG.error("\u83b7\u53d6\u7279\u8fdb\u4ef7\u5931\u8d25\uff01rollback", ex);
				}
				LOG.error("\u83b7\u53d6\u7279\u8fdb\u4ef7\u5931\u8d25\uff01", e);
				return null;
			}finally{
				try {
					// Each connection is closed in its own try, so a failing close on one does not
					// skip the other.
					DbUtils.close(connH2DB);
				} catch (Exception e) {
					LOG.error("connH2DB\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
				}

				try {
					DbUtils.close(mySqlconn);
				} catch (Exception e) {
					LOG.error("mySqlconn\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
				}
			}
		return specailPrice;
	}

	/**
	 * Returns the promotional price of goodsItem's goods, or null when no promotion applies. As
	 * side effects it sets promotion flags, the member-level price map, the promotion id and the
	 * functions on goodsItem. Rows are tried in order, and the first row that passes every check
	 * and lists the goods id supplies the price.
	 */
	public static Long getPromotionPrice(GoodsSalesItemPojo goodsItem, MsMemberDef msMemberDef, String superMemberId, String shopId, String preSalesActivity, String preSalesId) throws SQLException {
		Long discountPrice = null;
        Connection conn = null;
        Connection mysqlConn = null;
		String[] goodIds;
		String[] promotionPrice;
		String goodsId = goodsItem.getGoodsId();
		Long salesPrice = goodsItem.getSalesPrice();

		List<GoodsPromotionBase> goodsPromotionBaselist = null;
		String memberId = "";
		if (msMemberDef != null) {
			memberId = msMemberDef.getId();
		}

        try {
            PreSalesActivity salesActivity = null;
            if (!StringUtils.isNullOrEmpty(preSalesActivity)) {
                salesActivity = JSON.parseObject(preSalesActivity, PreSalesActivity.class);
            }

            String promotionType = "10";
            String promotionFunction = "3";
            // For a goods package, the item's promotion flags are cleared first and the query
            // switches to type "15" with function "G"; otherwise it uses type "10" with function
            // "3".
            if (!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId())) {
                goodsItem.setInPromotion(false);
                goodsItem.setPromotionScope(null);
                goodsItem.setPromotionShare("0");

                promotionType = "15";
                promotionFunction = "G";
            }

            conn = DataBaseHelper.getLocalH2DBConn();
            // The shop is cached in the Global context under "currentShop" and reloaded from H2
            // only when it is absent or has a different id, so repeated calls for one shop skip
            // the query; shopId must not be null.
            Shop shop = (Shop)Global.getContext("currentShop");
            if(null == shop || !shopId.equals(shop.getId())) {
                shop = DataBaseHelper.queryOne(conn, Shop.class, "shop.query", new Object[]{shopId});
                Global.putContex("currentShop", shop);
            }
            // With a pre-sale activity, all candidates come from MySQL and the prm merge below is
            // skipped.
            if (null != salesActivity) {
                mysqlConn = DataBaseHelper.getMysqlConn();

                String beginDate = Global.getCurDateTime(salesActivity.getSalesStartDate());
                String endDate = Global.getCurDateTime(salesActivity.getSalesEndDate());
                if ("1".equals(salesActivity.getPromotionFlag())) {
                    // Flag "1" binds two groups of parameters: shop, function, goods id, end date
                    // and type; then the activity id with shop, function, goods id, the begin/end
                    // window and type.
                    goodsPromotionBaselist = DataBaseHelper.queryAll(mysqlConn, GoodsPromotionBase.class, "GoodsPromotionBaselist.preSalesActivityQuery",
                        new Object[]{shopId, promotionFunction, goodsId, endDate, promotionType, salesActivity.getId(), shopId, promotionFunction, goodsId, beginDate, endDate, promotionType});
                } else {
                    goodsPromotionBaselist = DataBaseHelper.queryAll(mysqlConn, GoodsPromotionBase.class, "GoodsPromotionBaselist.preSalesActivitySelect",
                        new Object[]{salesActivity.getId(), shopId, promotionFunction, goodsId, beginDate, endDate, promotionType});
                }
            } else {

                // Same shop type "6" rule as in findList: the current time plus one year replaces
                // the first date argument.
                if (null != shop && "6".equals(shop.getShopType())) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.YEAR, 1);
					Date date = new Date(c.getTimeInMillis());
					String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
					goodsPromotionBaselist = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselistTest.promotionPriceQuery",
					new Object[]{shopId, promotionFunction, goodsId, beginDate, Global.getCurDateTime(), promotionType});
                } else {
                    goodsPromotionBaselist = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselist.promotionPriceQuery",
                        new Object[]{shopId, promotionFunction, goodsId, Global.getCurDateTime(), Global.getCurDateTime(), promotionType});
                }

                // 判断是否是prm优惠
                if("1".equals(goodsItem.getPrmDisType())){
                    // When the item's prm discount type is "1", type "25" promotions are also
                    // looked up, keyed by the item's prm goods code instead of its goods id.
                    String prmPromotionType = "25";
                    String prmGoodsCode = goodsItem.getPrmGoodsCode();

					List<GoodsPromotionBase> prmPromotionBaselist = null;
					if (null != shop && "6".equals(shop.getShopType())) {
						Calendar c = Calendar.getInstance();
						c.add(Calendar.YEAR, 1);
						Date date = new Date(c.getTimeInMillis());
						String beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
						prmPromotionBaselist = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselistTest.promotionPriceQuery",
						new Object[]{shopId, promotionFunction, prmGoodsCode, beginDate, Global.getCurDateTime(), prmPromotionType});
					} else {
						prmPromotionBaselist = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class, "GoodsPromotionBaselist.promotionPriceQuery",
                        new Object[]{shopId, promotionFunction, prmGoodsCode, Global.getCurDateTime(), Global.getCurDateTime(), prmPromotionType});
					}

                    // Matching prm rows have their codes converted to goods ids so they can be
                    // priced like the other rows. The merged list is then sorted by updateDate,
                    // newest first, and that order decides which row wins below.
                    if (CollectionUtils.isNotEmpty(prmPromotionBaselist)) {
                        convertPrmGoodsCode(conn, prmPromotionBaselist);

                        if (goodsPromotionBaselist == null) {
                            goodsPromotionBaselist = new ArrayList<>();
                        }

                        goodsPromotionBaselist.addAll(prmPromotionBaselist);
                        goodsPromotionBaselist.sort((o1, o2) -> o2.getUpdateDate().compareTo(o1.getUpdateDate()));
                    }
                }
            }
            if (null != goodsPromotionBaselist && !goodsPromotionBaselist.isEmpty()) {
            	// A row is skipped when any of these holds: a package id that differs from the
            	// row's unit; function "8" without a member; no member on a row with cardSale "1"
            	// but isretailsale not "1"; a member on a row with isretailsale "1" but cardSale
            	// not "1"; none of cardSale, isretailsale and wholeSale set to "1"; only wholeSale
            	// set but no super member; or a super member on a row without wholeSale "1".
            	for (final GoodsPromotionBase item : goodsPromotionBaselist) {
                	//规则1：如果排除会员，则直接跳转到下一个循环
                	if((!StringUtils.isNullOrEmpty(goodsItem.getGoodsPackageId()) && !goodsItem.getGoodsPackageId().equals(item.getUnit())) ||
						(null != item.getFunctions() && Arrays.asList(item.getFunctions().split(",")).contains("8") && StringUtils.isNullOrEmpty(memberId)) ||
						(StringUtils.isNullOrEmpty(memberId) && "1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale())) ||
                        (!StringUtils.isNullOrEmpty(memberId) && !"1".equals(item.getCardSale()) && "1".equals(item.getIsretailsale())) ||
                        (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()) && !"1".equals(item.getWholeSale())) ||
                        (!"1".equals(item.getCardSale()) && !"1".equals(item.getIsretailsale()) && "1".equals(item.getWholeSale()) && StringUtils.isNullOrEmpty(superMemberId)) ||
                        (!"1".equals(item.getWholeSale()) && !StringUtils.isNullOrEmpty(superMemberId))) {
                        continue;
                    }
					// A true result from the limit check means the member may not use this package
					// promotion, so the row is skipped.
					boolean flag = packagePromMemberLimitNum(conn, item, memberId, preSalesId);
					if(flag) {
						continue;
					}
                    if (null == item.getGoodsId()) {
						continue;
                    }
                    // goodsId and discountPrice are parallel comma lists, read position by
                    // position, so a row with goods must also carry a discountPrice.
                    goodIds = item.getGoodsId().split("\\,");
                    promotionPrice = item.getDiscountPrice().split("\\,");

                    // For types "10" and "25", both lists are replaced by the entries valid for
                    // this customer's member level, at most one per goods, and a row with no valid
                    // entries is skipped. The member-level price map for the item is also stored
                    // on goodsItem.
                    if ("10".equals(item.getPromotionType()) || "25".equals(item.getPromotionType())) {
						List<GoodsSalesItemPojo> itemPojoList = filterDiscountMemberLevel(item, superMemberId, msMemberDef);
						if (itemPojoList.isEmpty()) {
							continue;
						}
						goodIds = itemPojoList.stream().map(GoodsSalesItemPojo::getGoodsId).collect(Collectors.toList()).toArray(new String[itemPojoList.size()]);
						promotionPrice = itemPojoList.stream().map(GoodsSalesItemPojo::getPromotionPrice).collect(Collectors.toList()).toArray(new String[itemPojoList.size()]);

						getMemberLevelPrice(item, goodsItem);
                    }

                    // A type "15" row marks the item as in promotion even when the goods id later
                    // turns out not to be in its list.
                    if ("15".equals(item.getPromotionType())) {
                        goodsItem.setInPromotion(true);
                        goodsItem.setPromotionScope(item.getPromotionScope());
                    }

                    Map<String, String> proPrice = getGoodsPromotionPrice(goodIds, promotionPrice);
                    if (null != proPrice.get(goodsId)) {
						boolean promDisFlag = false;
						//商品改价，普通折扣比例
						if (null != item.getFunctions() && item.getFunctions().contains("D")) {
							promDisFlag = true;
						}
                        // The stored value is a price. When function "D" appears anywhere in the
                        // functions string, it is instead a ratio over 10000: sales price 2000
                        // with value 8500 gives 2000 * 8500 / 10000 = 1700, truncated by long
                        // division.
                        discountPrice = Long.valueOf(proPrice.get(goodsId));
                        if (promDisFlag) {
                        	discountPrice = salesPrice * discountPrice / 10000;
                        }

                        //超级会员优惠，需要会员优惠和超级会员优惠都折扣才行
                        String posSupermemberFoldThe = Global.getPosProperties("pos.supermember.fold.the", "false");
                        // When property pos.supermember.fold.the is "true" and a super member is
                        // present, the super member discount is applied on top of the promotion
                        // price, reusing the open H2 connection.
                        if ("true".equals(posSupermemberFoldThe) && !StringUtils.isNullOrEmpty(superMemberId)) {
                        	discountPrice = getGoodsSuperMemberPrice(goodsId, shopId, discountPrice, superMemberId, conn);
						}

                        goodsItem.setAutoDisPromId(item.getId());
                        goodsItem.setAutoPrmDisProm("prm".equals(item.getPromotionScope()));
                        goodsItem.setFunctions(item.getFunctions());

                        // Stops at the first row that prices the goods, so row order decides the
                        // result.
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            throw e;
        } finally {
			// Both connections are closed whether the lookup returned or threw.
			DataBaseHelper.closeWithoutException(conn);
			DataBaseHelper.closeWithoutException(mysqlConn);
        }
		return discountPrice;
	}

    /**
     * Rewrites prm rows in place from prm goods codes to goods ids, keeping each code's price at
     * its position. For example, goodsId "A,B,C" with discountPrice "100,200,300", where only A
     * and C resolve to goods 11 and 33, becomes "11,33" and "100,300"; codes that do not resolve
     * are dropped along with their prices.
     */
    private static void convertPrmGoodsCode(Connection conn, List<GoodsPromotionBase> prmPromotionBaselist) throws SQLException {
    	if (CollectionUtils.isEmpty(prmPromotionBaselist)) {
    		return;
		}

        List<String> allPrmGoodsCodes = new ArrayList<>();
        for (GoodsPromotionBase prmPromotion: prmPromotionBaselist) {
        	if (StringUtils.isNullOrEmpty(prmPromotion.getGoodsId())) {
        		continue;
			}
			String[] goodIds = prmPromotion.getGoodsId().split("\\,");
			allPrmGoodsCodes.addAll(Arrays.asList(goodIds));
        }
        // Codes are de-duplicated so the IN list gets one placeholder per distinct code, and the
        // codes are bound as parameters in the same order.
        allPrmGoodsCodes = allPrmGoodsCodes.stream().distinct().collect(Collectors.toList());

        String allPrmGoodsCodesStr = String.join(",", Collections.nCopies(allPrmGoodsCodes.size(), "?"));
        String sql = DataBaseHelper.getSql("query.goodsInfo.byPrmGoodsCodes");
        sql = sql.replace("{0}", allPrmGoodsCodesStr);
        List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class, sql, allPrmGoodsCodes.toArray());
        // When several goods share a prm code, the first returned row keeps that code.
        Map <String, GoodsBase> prmGoodsCodeMap = goodsBaseList.stream().collect(Collectors.toMap(GoodsBase::getPrmGoodsCode, Function.identity(), (k1, k2) -> k1));

        for (GoodsPromotionBase prmPromotion: prmPromotionBaselist) {
			if (StringUtils.isNullOrEmpty(prmPromotion.getGoodsId())) {
				continue;
			}
			String[] prmGoodCodes = prmPromotion.getGoodsId().split("\\,");
			// discountPrice must have at least as many entries as goodsId, because each price is
			// read by its code's index.
			String[] promotionPrice = prmPromotion.getDiscountPrice().split("\\,");

			List<String> newGoodsIdList = new ArrayList<>();
			List<String> newPromotionPriceList = new ArrayList<>();
			for (int i = 0; i < prmGoodCodes.length; i++) {
				String prmGoodCode = prmGoodCodes[i];
				GoodsBase goodsBase = prmGoodsCodeMap.get(prmGoodCode);
				if (null != goodsBase) {
					newGoodsIdList.add(goodsBase.getId());
					newPromotionPriceList.add(promotionPrice[i]);
				}
			}
			prmPromotion.setGoodsId(String.join(",", newGoodsIdList));
			prmPromotion.setDiscountPrice(String.join(",", newPromotionPriceList));
		}
	}

	/**
	 * Returns true when a member may not use a package promotion. The check applies only to type
	 * "15" rows with a member id whose functions include "G" and also "8" or "I"; every other case
	 * returns false.
	 */
	private static boolean packagePromMemberLimitNum(Connection h2Conn, GoodsPromotionBase item, String memberId, String preSalesId) throws SQLException {
		if(!"15".equals(item.getPromotionType()) || StringUtils.isNullOrEmpty(memberId) ||	StringUtils.isNullOrEmpty(item.getFunctions())) {
			return false;
		}
		List<String> functionList = Arrays.asList(item.getFunctions().split(","));
		if(!functionList.contains("G")) {
			return false;
		} 
		if (!functionList.contains("8") && !functionList.contains("I")) {
			return false;
		}
		// 会员优惠券校验限购
		if (functionList.contains("8")) {
			// For function "8", the member use limit is checked for this single promotion. The
			// check reports a failure by throwing RuntimeException, which is logged and turned
			// into true.
			List<String> promotionIds = new ArrayList<>();
			promotionIds.add(item.getId());
			Connection mysqlConn = null;
			try {
				GoodsSalesController.checkedPromMemberUseLimit(h2Conn, mysqlConn, promotionIds, memberId, preSalesId);
			} catch (RuntimeException e) {
				LOG.error(e.getMessage(), e);
				return true;
			}finally {
				// 关闭连接
				DataBaseHelper.closeWithoutException(mysqlConn);
			}
		}
		// A non-empty promotionText must equal the member's consumption count as a string; for
		// example, text "3" passes only when the count is "3". This check runs for function "I",
		// and also after a passing "8" check.
		if (!StringUtils.isNullOrEmpty(item.getPromotionText())) {
			// 查询消费次数
			String memberConsumeNum = MsMemberUtils.queryMemberConsumeCnt(memberId, preSalesId);
			if (!memberConsumeNum.equals(item.getPromotionText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each goods id in the promotion's context rows, picks the first row valid for the
	 * customer, so at most one row per goods is returned. A level containing "unlimited" always
	 * qualifies. Without a card, the level must contain "nonMember". With a card, the level must
	 * list the member's level id, unless a super member with a "super" level takes the branch
	 * below while system param ms.suppermember.multi.price is not "true".
	 */
	private static List<GoodsSalesItemPojo> filterDiscountMemberLevel(GoodsPromotionBase proItem, String superMemberId, MsMemberDef msMemberDef) {
		if (!"10".equals(proItem.getPromotionType()) && !"25".equals(proItem.getPromotionType())) {
			return new ArrayList<>();
		}

		final boolean multiPriceFlag = Global.getSystemParam("ms.suppermember.multi.price", "false").equals("true");

		List<GoodsSalesItemPojo> result = new ArrayList<>();
		List<GoodsSalesItemPojo> list = GoodsSalesController.getPromotionContext(proItem);
		// groupingBy gives no ordering guarantee, so the order of goods in the result is not tied
		// to the promotion's own order; rows within one goods keep their order.
		Map<String, List<GoodsSalesItemPojo>> map = list.stream().collect(Collectors.groupingBy(GoodsSalesItemPojo::getGoodsId));
		Collection<List<GoodsSalesItemPojo>> collection = map.values();
		for (List<GoodsSalesItemPojo> itemList : collection) {
			for (GoodsSalesItemPojo pItem :itemList) {
				String superMemberType = pItem.getSuperMemberType();
				if (PromotionUtils.isContains(pItem.getMemberLevel(), "unlimited")) {
					result.add(pItem);
					break;
				}

				// 有会员卡
				if (null != msMemberDef && !StringUtils.isNullOrEmpty(msMemberDef.getId())) {
					if (!multiPriceFlag && !StringUtils.isNullOrEmpty(superMemberId) && PromotionUtils.isContains(pItem.getMemberLevel(), "super")) {
						// When the row names super member types, it is kept only if they include
						// superMemberId, and the search for this goods stops either way; a row
						// without types is kept.
						if (!StringUtils.isNullOrEmpty(superMemberType)) {
							if (!StringUtils.isNullOrEmpty(superMemberId) && PromotionUtils.isContains(superMemberType, superMemberId)) {
								result.add(pItem);
							}
							break;
						} else {
							result.add(pItem);
							break;
						}
					} else {
						if (null != msMemberDef && PromotionUtils.isContains(pItem.getMemberLevel(), msMemberDef.getLevelId())) {
							result.add(pItem);
							break;
						}
					}
				} else {
					//无会员卡的
					if (PromotionUtils.isContains(pItem.getMemberLevel(), "nonMember")) {
						result.add(pItem);
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Pairs ids with prices by position. Ids beyond the price list get no entry, and a repeated id
	 * keeps its last price. For example, ids [a,b,c] with prices [5,6] give {a=5, b=6}.
	 */
	private static Map<String, String> getGoodsPromotionPrice(String[] tempIds, String[] promotionPrice) {
		Map<String, String> goodsPromotionPrices = new HashMap<>();
		if (promotionPrice.length > 0) {
			for (int i = 0; i < tempIds.length; i++) {
				for(int j = 0; j < promotionPrice.length; j++) {
					if (i == j) {
						goodsPromotionPrices.put(tempIds[i], promotionPrice[j]);
					}
				}
			}
		}
		
		return goodsPromotionPrices;
	}
	
	/**
	 * Runs GetFunction for one fixed rule id and discards the result.
	 */
	public static void main(String[] args) throws SQLException {
		GetFunction("111");
	}
	
	/**
	 * Returns the "$F" names used in a rule, each mapped to "function", or null when the rule is
	 * missing or empty. The rule text comes from the Global cache, or from H2 on a miss, and is
	 * cached once loaded.
	 */
	public static Map<String, String> GetFunction(String ruleId) throws SQLException {
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext) {
			ruleContext = getExprContent(ruleId);
			if (null != ruleContext) {
				Global.putExpRule(ruleId, ruleContext);
			}
		}
		if (null != ruleContext && !ruleContext.isEmpty()) {
			Map<String, String> map = new HashMap<>();
			String tempRuleContext = ruleContext;
			int s = 1;
			// Each pass takes the text from "$F" up to the next '.', then continues after that
			// dot, and the loop ends when no "$F" remains. For example, "$Fa.x>1 && $Fb.y" gives
			// the keys "$Fa" and "$Fb".
			while(s >= 0) {
				s = tempRuleContext.indexOf("$F");
				int d = tempRuleContext.indexOf('.', s);
				if (s >= 0) {
					map.put(tempRuleContext.substring(s, d), "function");
					tempRuleContext = tempRuleContext.substring(d + 1);
				}
			}
			return map;
		}		
		return null;
	}	
	
	/**
	 * Evaluates a rule with InParamMap bound as its variables, loading and caching the rule text
	 * on a cache miss. A rule found nowhere returns false, and the rule must produce a Boolean
	 * because the result is cast to boolean.
	 */
	public static boolean ExprExecute(String ruleId, Map<String, Object> InParamMap) throws SQLException {
		Binding bind = ExprSupport.ExprParaInit(InParamMap);
		String ruleContext = Global.getExpRule(ruleId);
		if (null != ruleContext) {
			return (boolean)(ExprSupport.ExprExecute(ruleContext, bind));
		} else {
			ruleContext = getExprContent(ruleId);
			if (null != ruleContext) {
				Global.putExpRule(ruleId, ruleContext);
				return (boolean)(ExprSupport.ExprExecute(ruleContext, bind));
			}
		}
			
		return false;
	}	
	
	/**
	 * Returns the rule text from the cache, or from H2 when the cached text is null or empty;
	 * unlike GetFunction and ExprExecute, it does not store what it loads.
	 */
	public static String getExprContext(String ruleId) throws SQLException {
		String ruleContext = Global.getExpRule(ruleId);
		if (null == ruleContext || ruleContext.isEmpty()) {
			ruleContext = getExprContent(ruleId);
		}
		
		return ruleContext;
	}
	
	/**
	 * Looks up one promotion by id on the caller's connection and leaves that connection open; the
	 * catch only rethrows.
	 */
	public static GoodsPromotionBase getPromotionBase(Connection conn, String promotionId) throws SQLException {
		GoodsPromotionBase base = null;
		try {
			base = DataBaseHelper.queryOne(conn, GoodsPromotionBase.class,
											"GoodsPromotionBase.query",
											new Object[] { promotionId });
		} catch (SQLException e) {
			throw e;
		}
		
		return base;
	}

	/**
	 * Loads promotions for many ids in one query and maps them by id. Null and empty ids are
	 * dropped and the rest de-duplicated before one "?" per id replaces {0} in the SQL. Empty
	 * input or no rows gives an empty map, and for a duplicate id the first row is kept.
	 */
	public static Map<String, GoodsPromotionBase> getPromotionBaseMap(Connection conn, Collection<String> promotionIds) throws SQLException {
		if (promotionIds == null || promotionIds.isEmpty()) {
			return Collections.emptyMap();
		}
		List<String> ids = promotionIds.stream().filter(id -> !StringUtils.isNullOrEmpty(id)).distinct().collect(Collectors.toList());
		if (ids.isEmpty()) {
			return Collections.emptyMap();
		}

		String promIds = String.join(",", Collections.nCopies(ids.size(), "?"));
		String sql = DataBaseHelper.getSql("GoodsPromotionBase.queryByPromIds");
		sql = sql.replace("{0}", promIds);
		List<GoodsPromotionBase> list = DataBaseHelper.queryAll(conn, GoodsPromotionBase.class,  sql, ids.toArray());

		Map<String, GoodsPromotionBase> map = null;
		if (list != null && !list.isEmpty()) {
			map = list.stream().collect(Collectors.toMap(GoodsPromotionBase::getId, base -> base, (a, b) -> a));
		} else {
			map = Collections.emptyMap();
		}
		return map;
	}
	
	/**
	 * Loads the detail rows of one promotion on the caller's connection and leaves that connection
	 * open.
	 */
	public static List<GoodsPromotionDetail> getPromotionDetail(Connection conn, String promotionId) throws SQLException {
		List<GoodsPromotionDetail> details = null;
		try {
			details = DataBaseHelper.queryAll(conn, GoodsPromotionDetail.class,
					"GoodsPromotionDetail.query",
					new Object[] { promotionId });
		} catch (SQLException e) {
			throw e;
		}
		
		return details;
	}
	
	/**
	 * Loads details for a comma list of promotion ids from H2, binding each id as a parameter; a
	 * null or empty list returns an empty list without running a query.
	 */
	public static List<GoodsPromotionDetail> queryGoodsPromotionDetailByNumberLimit(
			String promotionIds) throws SQLException {
		if(StringUtils.isNullOrEmpty(promotionIds)){
			return Collections.emptyList();
		}
		List<GoodsPromotionDetail> details = null;
		Connection conn = null;
		try {
			List<String> idList = splitInValues(promotionIds);
			String sql = DataBaseHelper.getSql("queryGoodsPromotionDetailByNumberLimit.query");
			sql=sql.replace("{0}", String.join(",", Collections.nCopies(idList.size(), "?")));
			conn = DataBaseHelper.getLocalH2DBConn();
			details = DataBaseHelper.queryAll(conn, GoodsPromotionDetail.class,
					sql, idList.toArray());
		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return details;
	}
	
	/**
	 * Splits a comma list and unwraps SQL-style single quotes, so "'a', 'b''c'" becomes [a, b'c].
	 * Values without both surrounding quotes are kept as they are after trimming.
	 */
	private static List<String> splitInValues(String values) {
		List<String> result = new ArrayList<>();
		for (String part : values.split(",")) {
			String value = part.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Runs a caller-supplied statement for gift limits, on H2 when Global.networkCheck() is false
	 * and on MySQL otherwise. shopId is bound as the only parameter when present; otherwise no
	 * parameters are bound.
	 */
	public static List<GoodsPromotionGift> goodsPromotionLimitBatchQuery(String shopId, String sql) throws SQLException {
		Connection conn = null;
		if(!Global.networkCheck()) {
			conn = DataBaseHelper.getLocalH2DBConn();
		} else {
			conn = DataBaseHelper.getMysqlConn();
		}
		List<GoodsPromotionGift> limitList = null;
		try {
			
			if (!StringUtils.isNullOrEmpty(shopId)) {
				limitList = DataBaseHelper.queryAll(conn, GoodsPromotionGift.class, sql, new Object[]{shopId});
			} else {
				limitList = DataBaseHelper.queryAll(conn, GoodsPromotionGift.class, sql, new Object[]{});
			}
			
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return limitList;
	}	
	
	/**
	 * Reads a rule's expression text from H2 as a string. A rule id containing a comma is refused
	 * and, like any other non-SQL error, surfaces as a RuntimeException; SQL errors are logged and
	 * rethrown.
	 */
	public static String getExprContent(String ruleId) throws SQLException {
		Connection conn = null;
		String exprContent = null;
		try {
			if (ruleId.contains(",")) {
				throw new Exception("ruleId \u4e0d\u6b63\u786e\uff1a" + ruleId);
			}
			conn = DataBaseHelper.getLocalH2DBConn();
			Object obj = DataBaseHelper.queryOneColumn(conn, "GetExprContent.query",
					new Object[] { ruleId });
			exprContent = clobToString(obj);
		} catch (SQLException e) {
			LOG.error("\u67e5\u8be2\u89c4\u5219\u5931\u8d25", e);
			throw e;
		} catch (Exception e) {
			LOG.error("\u67e5\u8be2\u89c4\u5219\u5931\u8d25", e);
			throw new RuntimeException(e);
		} finally {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return exprContent;
	}
	
	/**
	 * Finds the limit row for one goods in a promotion, using the shop-level query when shopId is
	 * given and the company-level query otherwise, on H2 or MySQL as Global.networkCheck()
	 * decides.
	 */
	public static GoodsPromotionGift isExissNumberLimit(String promotionId,
			String shopId,String goodsId) throws SQLException {
		Connection conn = null;
		if(!Global.networkCheck()) {
			conn = DataBaseHelper.getLocalH2DBConn();
		} else {
			conn = DataBaseHelper.getMysqlConn();
		}
		GoodsPromotionGift limit = null;
		try {
			if(!StringUtils.isNullOrEmpty(shopId)){
				limit = DataBaseHelper.queryOne(conn, GoodsPromotionGift.class,
						"GoodsPromotionGiftByShopLevel.query", new Object[] {
								promotionId, shopId, goodsId });	
			}else{
				limit = DataBaseHelper.queryOne(conn, GoodsPromotionGift.class,
						"GoodsPromotionGiftByCompanyLevel.query", new Object[] {
								promotionId, goodsId });
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		
		return limit;
	}
	
	/**
	 * Chooses the connection the same way as goodsPromotionLimitBatchQuery, binding the promotion
	 * id and, when present, the shop id to the supplied statement.
	 */
	public static List<GoodsPromotionGift> goodsPromotionLimitQuery(String promotionId,
			String shopId,String sql) throws SQLException {
		Connection conn = null;
		if(!Global.networkCheck()) {
			conn = DataBaseHelper.getLocalH2DBConn();
		} else {
			conn = DataBaseHelper.getMysqlConn();
		}
		List<GoodsPromotionGift> limitList = null;
		try {
			if(!StringUtils.isNullOrEmpty(shopId)){
				limitList = DataBaseHelper.queryAll(conn, GoodsPromotionGift.class, sql, new Object[]{promotionId,shopId});
			}else{
				limitList = DataBaseHelper.queryAll(conn, GoodsPromotionGift.class, sql, new Object[]{promotionId});
			}
		} catch (SQLException e) {
			throw e;
		}finally{
			try {
				DbUtils.close(conn);
			}  catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return limitList;
	}
	
	/**
	 * 按超级会员折扣计算商品成交价
	 *
	 * @param goodsId
	 * @param officeId
	 * @param dealPrice
	 * @param superMemberId
	 * @param conn
	 * @throws SQLException
	 */
	public static long getGoodsSuperMemberPrice(String goodsId, String officeId, long dealPrice, String superMemberId, Connection conn) throws SQLException {
		// When no connection is passed, a local H2 connection is opened here and closed before
		// returning; a passed-in connection is left open.
		boolean isNeedClose = false;
		if (null == conn) {
			conn = DataBaseHelper.getLocalH2DBConn();
			isNeedClose = true;
		}
		List<GoodsBase> goodsBaseList = DataBaseHelper.queryAll(conn, GoodsBase.class,
				"queryGoods.superDicount.buGoodsId", new Object[]{superMemberId, officeId, officeId, superMemberId, goodsId});
		// The first row with price mode "discount" applies fixDiscount as a percentage using long
		// division: 1700 * 85 / 100 = 1445. Rows with other or empty modes are ignored, and if
		// none matches, dealPrice is returned unchanged.
		if (!goodsBaseList.isEmpty()) {
			for (final GoodsBase goodsBase : goodsBaseList) {
				if (!StringUtils.isNullOrEmpty(goodsBase.getPriceMode())) {
					if ("discount".equals(goodsBase.getPriceMode())) {
						dealPrice = (dealPrice * goodsBase.getFixDiscount()) / 100;
						break;
					}
				}
			}
		}

		if (isNeedClose) {
			try {
				DbUtils.close(conn);
			} catch (Exception e) {
				LOG.error("\u5173\u95ed\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25\uff1a", e);
			}
		}
		return dealPrice;
	}

	/**
	 * Builds a map from member level to price for the item's goods, using the promotion's context
	 * rows, and stores it on goodsItem. A level listed on several rows keeps the last row's price.
	 * With "D" in the split function list, the value is a ratio: sales price 2000 with 8500 gives
	 * 2000 * 8500 / 10000 = 1700 as a BigDecimal string.
	 */
	private static void getMemberLevelPrice(GoodsPromotionBase proItem, GoodsSalesItemPojo goodsItem) {
		String goodsId = goodsItem.getGoodsId();
		if (StringUtils.isNullOrEmpty(goodsId)) {
			return;
		}
		List<GoodsSalesItemPojo> list = GoodsSalesController.getPromotionContext(proItem);
		Map<String, List<GoodsSalesItemPojo>> map = list.stream().collect(Collectors.groupingBy(GoodsSalesItemPojo::getGoodsId));
		if (null != map && !map.isEmpty()) {
			List<GoodsSalesItemPojo> itemPojoList = map.get(goodsId);
			if (null != itemPojoList && !itemPojoList.isEmpty()) {
				Map<String, String> result = new HashMap<>();

				// 商品改价，普通折扣比例
				String functions = proItem.getFunctions();
				boolean flag = false;
				if (!StringUtils.isNullOrEmpty(functions)) {
					flag = Arrays.asList(functions.split(",")).contains("D");
				}

				for (GoodsSalesItemPojo pojo : itemPojoList) {
					String memberLevel = pojo.getMemberLevel();
					if (!StringUtils.isNullOrEmpty(pojo.getGoodsId()) && !StringUtils.isNullOrEmpty(memberLevel)) {
						String[] memberLevels = memberLevel.split(",");
						for (int j = 0; j < memberLevels.length; j++) {
							String level = memberLevels[j];
							if (!StringUtils.isNullOrEmpty(level)) {
								result.put(level, pojo.getPromotionPrice());
								if (flag) {
									BigDecimal promotionPrice = CommonUtils.convertToBigDecimal(pojo.getPromotionPrice());
									BigDecimal salesPrice = new BigDecimal(CommonUtils.isNullLong( goodsItem.getSalesPrice()));
									BigDecimal value =  salesPrice.multiply(promotionPrice).divide(new BigDecimal(10000));
									LOG.error("promotionPrice: {}, salesPrice:{}", promotionPrice, salesPrice);
									result.put(level, value.toString());
								}
							}
						}
					}
				}

				// The map is set only when the promotion has rows for this goods; otherwise the
				// item's existing map is left as it is.
				goodsItem.setMemberLevelPriceMap(result);
			}
		}
	}

	/**
	 * Converts a query column to text. Null stays null; an H2 JdbcClob is read line by line with
	 * "\n" appended after each line, so "a\r\nb" becomes "a\nb\n"; any other value is cast to
	 * String.
	 */
	public static String clobToString(Object obj) throws SQLException, IOException {
		if (null == obj) {
			return null;
		}

		JdbcClob clob = null;
		if (obj instanceof JdbcClob) {
			clob = (JdbcClob) obj;
			String reString = "";
			Reader is = clob.getCharacterStream();
			BufferedReader br = new BufferedReader(is);
			String s = br.readLine();
			StringBuffer sb = new StringBuffer();
			while (s != null) {
				sb.append(s + "\n");
				s = br.readLine();
			}
			reString = sb.toString();
			return reString;
		}

		return (String) obj;
	}
}

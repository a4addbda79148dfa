/*
 * Static shortcuts that build each JsonResult variant, so callers never name the concrete result
 * classes.
 */
package com.belbelio.common.utils.jsonresult;

import java.util.List;

/**
 * 功能：交易返回参数
 *
 */
public class JsonResultFactory {
	public static <T> JsonResult extgrid(List<T> gridData) {
        return new ExtGrid<T>(gridData);
   }
	
	public static <T> JsonResult extgrid(List<T> gridData,int total) {
        return new ExtGrid<T>(gridData,total);
   }
	/**
	 * A String argument never reaches this method, because Java prefers the more specific
	 * success(String) overload. To send a string as data, use success(info, data).
	 */
	public static <T> JsonResult success(T data) {
	        return new JsonResultSuccess<T>(data);
   }
   public static <T> JsonResult success(String info) {
        return new JsonResultSuccess<T>(info);
   }
   public static <T> JsonResult success(String info,T data) {
       return new JsonResultSuccess<T>(info,data);
  }
   public static <T> JsonResult success() {
       return new JsonResultSuccess<T>();
  }
   public static <T> JsonResult error(String info) {
	   return new JsonResultError<T>(info);
  }
   public static <T> JsonResult error(String info,T data) {
	   return new JsonResultError<T>(info,data);
  }
   /**
    * Returns the concrete type rather than JsonResult, so calls to put can be chained on the
    * result.
    */
   public static <K,V> JsonResultJsonMap<K,V> jsonMap(){
	   return new JsonResultJsonMap<K, V>();
   }
}

/*
 * Compares two objects field by field through their JavaBean getters and renders the changed
 * values as a JSON-style array string. Only fields declared directly on the first object's class
 * are read, and only a fixed list of field names is reported, each entry holding the name with its
 * old and new values.
 */
package com.belbelio.pos.msmember;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.util.StringUtils;

public class ClassCompareUtil<T> {

    /**
     * 获取两个pojo差异数据
     *
     * @param o1 旧数据
     * @param o2 新数据
     * @return
     */
    public String contrastObj(Object o1, Object o2) {
        String str = "[";
        // The casts to T are unchecked and do nothing at run time; o2 must still answer the
        // getters of o1's class or invoke throws.
        T pojo1 = (T) o1;
        T pojo2 = (T) o2;
        try {
            //获取对象的class
            Class clazz = pojo1.getClass();
            //获取pojo中的所有属性
            Field[] fields = pojo1.getClass().getDeclaredFields();
            int i = 1;
            for (Field field : fields) {
                if ("serialVersionUID".equals(field.getName()) || "isMemberBirthDay".equals(field.getName()) || "isMonth".equals(field.getName())
                        || "isDay".equals(field.getName()) || "isWeek".equals(field.getName())) {
                    continue;
                }
                //获取属性
                PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                //获取get方法
                Method getMethod = pd.getReadMethod();
                //执行get方法
                Object getData = getMethod.invoke(pojo1);
                Object data1 = getData;
                Object getData2 = getMethod.invoke(pojo2); //new object
                Object data2 = getData2;
                // A change is recorded only when both values are non-null and their toString forms
                // differ, so a field going to or from null is never reported.
                if ((data1 != null && data2 != null) && !data1.toString().equals(data2.toString())) {
                    // data2 is non-null here, so this skips only a new value whose toString is
                    // empty.
                    if (StringUtils.isNullOrEmpty(getData2+"")) {

                    } else {
                        if (field.getName().equals("no") || field.getName().equals("mobile") || field.getName().equals("levelId")
                                || field.getName().equals("remarks") || field.getName().equals("babyBirth")
                                || field.getName().equals("relation") || field.getName().equals("status"))
                        {
                            // A 19-character old string is cut to its first 10 characters; if that
                            // equals the new value's text, no entry is written.
                            if (field.getName().equals("babyBirth") && data1 instanceof String && data1.toString().length() > 10) {
                                data1 = data1.toString().substring(0, 10);
                                if (data1 != null && data1.equals(data2.toString())) {
                                    continue;
                                }
                            }

                            if (data1 instanceof Date && data2 instanceof Date) {
                                SimpleDateFormat sdf = null;
                                if (field.getName().equals("babyBirth")) {
                                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                                } else {
                                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                }
                                data1 = sdf.format(data1);
                                data2 = sdf.format(data2);
                            }
                            // i starts at 1 and rises per entry, so a comma precedes every entry
                            // after the first, giving e.g.
                            // [{"entity_name":"mobile","old_data":"a","new_data":"b"}].
                            if (i != 1) {
                                str += ",";
                            }
                            str += "{";
                            str += "\"entity_name\":" + "\"" + field.getName() + "\",";

                            str += "\"old_data\":" + "\"" + data1 + "\",";

                            str += "\"new_data\":" + "\"" + data2 + "\"";
                            str += "}";
                            i++;
                        }
                    }
                }
            }
            str += "]";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

}

/*
 * Lists the numeric result codes and messages used for responses and exceptions, and maps a
 * numeric code back to its constant. Each constant fixes its code and message at construction.
 */
package com.belbelio.pos.exception;

import java.util.Arrays;

public enum ArmExceptionCode {
    SUCCESS(200, "处理成功"),
    UNAUTHORIZED(401, "未认证,签名错误"),
    KICK_OUT_ERROR(402, "您已被踢出登录"),
    RE_LOGIN_ERROR_CODE(909, "未认证错误,将重定向到首页"),

    CHOOSE_MIN_APP_SHOP_CODE(9010, "请选择小程序商城"),
    NOT_BIND_MIN_SHOP_ACCOUNT_CODE(9011, "未绑定小程序商城账号"),

    RE_BIND_USER_CODE(9019, "重新绑定用户编码"),

    NO_LOGIN_ERROR_CODE(9009, "未认证错误,将重定向到首页"),
    UNAUTHORIZED_FORBID(403, "未认证,禁止访问"),
    NOT_FOUND(404, "请求地址不存在"),
    FAIL(500, "服务器内部错误"),
    DUPLICATE_KEY_EXCEPTION(600, "数据库主键冲突或违反约束性异常"),
    OTHER_SQLEXCEPTION(601, "其他数据库异常"),
    BAD_SQL_GRAMMAR_EXCEPTION(602, "参数类型不匹配异常"),
    DATA_INTEGRITY_EXCEPTION(603, "数据完整性异常"),
    NULL_POINTER_EXCEPTION(700, "空指针异常"),
    METHOD_ARGUMENT_NOT_VALID_EXCEPTION(800, "方法参数不满足校验条件异常"),
    CONSTRAINT_VIOLATION_EXCEPTION(801, "约束校验异常"),
    NUMBER_FORMAT_EXCEPTION(802, "数值转换异常"),
    BIND_EXCEPTION(803, "参数绑定异常"),
    BUSINESS_EXCEPTION(900, "业务异常"),
    UNAUTHORIZED_USER_NUMBER(903, "少于授权用户数"),
    ;
    /**
     * The constructor takes an int and stores it widened to long, so code() and getEnumByCode both
     * work in long.
     */
    private final long code;
    private final String message;

    ArmExceptionCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public long code() {
        return code;
    }

    public String message() {
        return message;
    }

    /**
     * Scans the constants in declaration order and returns the first one with the given code, or
     * null when none matches. For example, 9009 gives NO_LOGIN_ERROR_CODE and 1 gives null. Each
     * code appears only once here.
     */
    public static ArmExceptionCode getEnumByCode(long code) {
        ArmExceptionCode[] armExceptionCodeArray = values();
        return Arrays.stream(armExceptionCodeArray).filter(e -> e.code == code).findFirst()
                .orElse(null);
    }

    /**
     * Returns the code as decimal text, for example "404" for NOT_FOUND.
     */
    public String codeString() {
        return String.valueOf(code);
    }
}

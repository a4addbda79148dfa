/*
 * Unchecked exception that carries a numeric code with its message; the one-argument constructor
 * fills in the generic business code, and the final field means the code can never be changed
 * after construction.
 */
package com.belbelio.pos.exception;

/**
 * Business error of the POS; unchecked. The code, when given, is one of ArmExceptionCode or a
 * return code of the back office.
 */
public class ArmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final long code;

    public ArmException(String message) {
        this(ArmExceptionCode.BUSINESS_EXCEPTION.code(), message);
    }

    public ArmException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}

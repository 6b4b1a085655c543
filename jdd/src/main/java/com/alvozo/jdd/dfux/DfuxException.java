package com.alvozo.jdd.dfux;

/**
 * A DFU failure with its {@link DfuxError}.
 */
public class DfuxException extends Exception {

    private static final long serialVersionUID = 1L;

    private final DfuxError error;

    public DfuxException(DfuxError error) {
        super(error.toString());
        this.error = error;
    }

    public DfuxException(DfuxError error, String message) {
        super(error + ": " + message);
        this.error = error;
    }

    public DfuxException(DfuxError error, Exception cause) {
        super(error + ": " + cause, cause);
        this.error = error;
    }

    public DfuxError getError() {
        return error;
    }

    /**
     * @return e itself when it is a DfuxException, otherwise e wrapped as GENERAL_ERROR
     */
    public static DfuxException toDfuxException(Exception e) {
        return e instanceof DfuxException ? (DfuxException) e : new DfuxException(DfuxError.GENERAL_ERROR, e);
    }
}

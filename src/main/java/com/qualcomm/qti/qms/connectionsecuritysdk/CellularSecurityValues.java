/*
 * Holds the numeric codes and exception types shared by the connection security features. Each
 * code enum stores a fixed number exposed through getVal; CellularReportTypes' numbers are what
 * the report calls send. The exceptions are unchecked and reach callers as listener arguments, as
 * CellularSecurityReportsInternal does with ConnectionSecurityTAException.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

public class CellularSecurityValues {


    /**
     * getVal is the number passed to refresh and getReport; the values are distinct powers of two
     * (8, 16, 32), not in declaration order, so use getVal rather than ordinal.
     */
    public enum CellularReportTypes {
        CDR_REPORT(16L),
        CSR_REPORT(8L),
        SMSR_REPORT(32L);

        private long value;

        private CellularReportTypes(long i) {
            this.value = i;
        }

        public long getVal() {
            return this.value;
        }
    }

    /**
     * The id comes from getVal; the ordinal of its one constant is 0, unrelated to 607.
     */
    public enum FeatureID{
        EFS_CONTROL(607);

        private int value;

        private FeatureID(int i) {
            this.value = i;
        }

        public int getVal() {
            return this.value;
        }

    }

    /**
     * Values run 0 to 27 in declaration order, so here each ordinal equals getVal, e.g.
     * STR_GSM_CM_POLICY is ordinal and value 27.
     */
    public enum PolicyMgmtSubOpCode {
        INT_PREBASIC_DISABLE(0L),
        INT_PREBASIC_FEATURE_3_COUNT(1L),
        INT_COUNTERMEASURE_MAX(2L),
        GET_SSGCCS_VERSION(3L),
        GET_PREBASIC_FEATURE_3_COUNT(4L),
        GET_COUNTERMEASURE_MAX(5L),
        RESET_EFS_TO_DEFAULT(6L),
        STR_PREBASIC_FEATURE_3_MCC_LIST(7L),
        STR_PREBASIC_FEATURE_2_MCC_LIST(8L),
        STR_PREBASIC_FEATURE_1_OPERATOR_1_LIST(9L),
        STR_PREBASIC_FEATURE_1_OPERATOR_2_LIST(10L),
        STR_PREBASIC_FEATURE_1_OPERATOR_3_LIST(11L),
        INT_LTE_COUNTERMEASURE_MAX(12L),
        INT_LTE_PERCENT_HIGH(13L),
        INT_LTE_PERCENT_LOW(14L),
        STR_LTE_CM_POLICY(15L),
        INT_NR_COUNTERMEASURE_MAX(16L),
        INT_NR_PERCENT_HIGH(17L),
        INT_NR_PERCENT_LOW(18L),
        STR_NR_CM_POLICY(19L),
        INT_WCMDA_COUNTERMEASURE_MAX(20L),
        INT_WCMDA_PERCENT_HIGH(21L),
        INT_WCMDA_PERCENT_LOW(22L),
        STR_WCMDA_CM_POLICY(23L),
        INT_GSM_COUNTERMEASURE_MAX(24L),
        INT_GSM_PERCENT_HIGH(25L),
        INT_GSM_PERCENT_LOW(26L),
        STR_GSM_CM_POLICY(27L);

        private long value;

        private PolicyMgmtSubOpCode(long i) {
            this.value = i;
        }

        public long getVal() {
            return this.value;
        }
    }

    /**
     * Values count down from 0, but -22 has no constant, so from PM_ERROR_GENERAL_FAILURE on the
     * ordinal no longer mirrors the value: its ordinal is 22 while getVal gives -23. Look statuses
     * up by getVal.
     */
    public enum PolicyMgmtReturnStatus {
        PM_SUCCESS(0L),
        PM_ERROR_INVALID_PAYLOAD(-1L),
        PM_ERROR_PAYLOAD_LEN_MISMATCH(-2L),
        PM_ERROR_NULL_PTR(-3L),
        /**
         * The int literal -4 widens to the long parameter, giving the same value as -4L.
         */
        PM_ERROR_INVALID_ASID(-4),
        PM_ERROR_INVALID_VAL(-5L),
        PM_ERROR_INVALID_SUB_OP_CODE(-6L),
        PM_ERROR_INVALID_ALGO_CONFIG_INDEX(-7L),
        PM_ERROR_MEM_ALLOC_FAIL(-8L),
        PM_ERROR_INVALID_INDEX(-9L),
        PM_ERROR_BAD_CHAR(-10L),
        PM_ERROR_STRING_SANITY_FAIL(-11L),
        PM_ERROR_INVALID_KEYWORD(-12L),
        PM_ERROR_KEYWORD_NOT_FOUND(-13L),
        PM_ERROR_KEYWORD_REPLACEMENT_FAIL(-14L),
        PM_ERROR_ON_FILE_OPEN(-15L),
        PM_ERROR_FILE_NOT_FOUND(-16L),
        PM_ERROR_FILE_GENERATION(-17L),
        PM_ERROR_FILE_WRITE(-18L),
        PM_ERROR_FILE_DELETE(-19L),
        PM_ERROR_EFS_MAX_VAL_EXCEEDED(-20L),
        PM_ERROR_INVALID_PREBASIC_FEATURE_3_COUNT(-21L),
        PM_ERROR_GENERAL_FAILURE(-23L);

        private long value;

        private PolicyMgmtReturnStatus(long i) {
            this.value = i;
        }

        public long getVal() {
            return this.value;
        }
    }

    /**
     * Unchecked and abstract, with package-private constructors, so only code in this package
     * creates these; the listener interfaces take them as arguments.
     */
    public abstract static class CellularSecurityException extends RuntimeException {
        CellularSecurityException(String message) {
            super(message);
        }

        CellularSecurityException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The type CellularSecurityReportsInternal uses for both connection and report failures,
     * wrapping either a message or the underlying exception.
     */
    public static class ConnectionSecurityTAException extends CellularSecurityException {

        ConnectionSecurityTAException(String message) {
            super(message);
        }

        ConnectionSecurityTAException(Throwable cause) {
            super(cause);
        }
    }

    public static class SecureChannelException extends CellularSecurityException{
        SecureChannelException(String message) {
            super(message);
        }

        SecureChannelException(Throwable cause) {
            super(cause);
        }
    }

    public static class TZDQueueException extends CellularSecurityException {
        TZDQueueException(String message) {
            super(message);
        }

        TZDQueueException(Throwable cause) {
            super(cause);
        }
    }

    public static class QMIException extends CellularSecurityException {
        QMIException(String message) {
            super(message);
        }

        QMIException(Throwable cause) {
            super(cause);
        }
    }

    public static class SCAException extends CellularSecurityException {
        SCAException(String message) {
            super(message);
        }

        SCAException(Throwable cause) {
            super(cause);
        }
    }
}

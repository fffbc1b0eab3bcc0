/*
 * Gives each update job a fixed integer ID, 1000 to 1007 in declaration order, and maps IDs back
 * to constants; the shown callers use that integer as the SharedPreferences key and JobScheduler
 * job ID.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

public enum JobServiceID {
  							 QMS_REPORT_JOB_ID(1000),
                             CERT_AUDITOR_CA_BUNDLE_JOB_ID(1001),
                             CERT_AUDITOR_QMS_CERT_JOB_ID(1002),
                             DNS_AUDITOR_SEARCH_DOMAINS_JOB_ID(1003),
                             DNS_AUDITOR_RESOLVERS_LIST_JOB_ID(1004),
                             QCS_WIFI_MODEL_JOB_ID(1005),
                             QCS_WIFI_PROFILE_TABLE_JOB_ID(1006),
                             CELLULAR_ALGORITHM_JOB_ID(1007);

    private final int value;

    JobServiceID(final int id){
        value = id;
    }

    public static JobServiceID getEnum(int value){
        // Index is value minus 1000, so 1003 gives values()[3], DNS_AUDITOR_SEARCH_DOMAINS_JOB_ID;
        // this needs IDs to stay consecutive in declaration order, and any value outside
        // 1000..1007 throws ArrayIndexOutOfBoundsException.
        return values()[value - QMS_REPORT_JOB_ID.getValue()];
    }

    public int getValue(){
        return value;
    }
};

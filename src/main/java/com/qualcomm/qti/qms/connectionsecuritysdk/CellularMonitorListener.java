package com.qualcomm.qti.qms.connectionsecuritysdk;

import java.util.ArrayList;

public interface CellularMonitorListener {
    /**
     * This callback is fired when the Cellular scan is finished and the data is analyzed
     * @param cellularMonitorReport Returned report of the Cellular scanning process
     * @see CellularMonitorReport
     */
    void onScanReportAvailable(CellularMonitorReport cellularMonitorReport);

    /**
     * This callback reports the result of a Cellular scan.
     * @param result Returned result of the Cellular scanning process
     * see CellularMonitorListener.CellularMonitorResult
     * @param score Probability of the result being accurate (0-100)
     */
    void onScanResultsAvailable(
        CellularMonitorResult result, int score);

    /**
     * This callback is fired when the Cellular summary report is available
     * @param summaryReport Returned summary report of the Cellular scanning process
     * see CellularSummaryReport
     */
    void onCellularSummaryReportAvailable(CellularSummaryReport summaryReport);

    /**
     * This callback is fired when the Cellular service starts scanning
     */
    void onScanStart();

  /**
   * This callback is fired when the connection state with the SDK changes
   *
   * @param status ConnectionStatus
   */
  void onConnectionStatusUpdate(ConnectionStatus status);

    /**
     * Positive values are single-bit flags that a report's analysis field can combine.
     * SERVICE_UNSUPPORTED (-1) and CATEGORY_FLAG_UNKNOWN (0) are markers, not flags.
     */
    public enum CellularMonitorResult {
        /*
         * Cellular Monitor Service is not supported on connected platform.
         */
        SERVICE_UNSUPPORTED(-1),

        /*
         * Cannot categorize threat type due to limited information.
         */
        CATEGORY_FLAG_UNKNOWN(0x00),

        /*
         * Cell Site Simulator attack
         */
        CATEGORY_FLAG_IMSI_LEAK(0x01),

        /*
         * Abnormal identity request
         */
        CATEGORY_FLAG_IMPRISONER(0x02),

        /*
         * Cell DoS. Service unstable or shutdown caused by attacker
         */
        CATEGORY_FLAG_DOS(0x04),

        /*
         * Cell Downgrade Attack
         */
        CATEGORY_FLAG_DOWNGRADE(0x08),

        /*
         * Cell dropping. Used for location tracking
         */
        CATEGORY_FLAG_LOCATION_TRACKER(0x10),

        /*
         * Cell level attraction threat. Similar IMSI leak, may disconnect service.
         */
        CATEGORY_FLAG_ATTRACTIVE(0x20),

        /*
         * Authentication Passed.
         */
        CATEGORY_FLAG_AUTH_PASSED(0x40);

        private final int m_value;
        private CellularMonitorResult(int value) {
            m_value = value;
        }

        public int getValue()
        {
            return m_value;
        }

        /**
         * Decodes a combined bitmask into every flag whose bit is set. For example, 0x05 gives
         * [IMSI_LEAK, DOS], -1 gives [SERVICE_UNSUPPORTED], while 0 or a value with no known bit
         * gives [CATEGORY_FLAG_UNKNOWN]. The list is never empty.
         */
        public static ArrayList<CellularMonitorResult> fromValue(int value) {
            ArrayList<CellularMonitorResult> resultList = new ArrayList<CellularMonitorResult>();
            // -1 has every bit set, so it is the marker itself and not a combination of flags.
            if (value == SERVICE_UNSUPPORTED.getValue()) {
                resultList.add(SERVICE_UNSUPPORTED);
                return resultList;
            }

            for(CellularMonitorResult flag : CellularMonitorResult.values()) {
                // The > 0 test keeps the -1 and 0 markers out of the list.
                if ((flag.getValue() > 0) && (flag.getValue() & value) == flag.getValue()) {
                    resultList.add(flag);
                }
            }
            if(resultList.isEmpty()) {
                resultList.add(CATEGORY_FLAG_UNKNOWN);
            }
            return resultList;
        }
    };

    /**
     * Report period codes, each a single bit, matching the values returned by
     * CellularSummaryReport.getReportType.
     */
    public enum SummaryReportEnum {
        /*
         * Marks the report type for no record found in database.
         */
        SUMMARY_UNSUPPORTED(-1),

        SummaryReportTime_OVERALL(0x01),              /*!< Cumulative since installation */
        SummaryReportTime_SECOND(0x02),                   /*!< Past second */
        SummaryReportTime_MINUTE(0x04),                   /*!< Past minute */
        SummaryReportTime_HOUR(0x08),                     /*!< Past hour */
        SummaryReportTime_DAY(0x10),                      /*!< Past day */
        SummaryReportTime_WEEK(0x20),                     /*!< Past week */
        SummaryReportTime_MONTH(0x40);                    /*!< Past month */

        private final int m_value;
        private SummaryReportEnum(int value) {
            m_value = value;
        }

        /**
         * Matches exactly, so a combined value such as 0x06, or any unknown code, returns
         * SUMMARY_UNSUPPORTED.
         */
        public static SummaryReportEnum fromValue(int value) {
            for(SummaryReportEnum sre : SummaryReportEnum.values()) {
                if (sre.getValue() == value) {
                    return sre;
                }
            }
            return SUMMARY_UNSUPPORTED;
        }

        public int getValue()
        {
            return m_value;
        }

    };

    public enum EnvironmentState {
      /**
       * The current environment state is unknown
       */
      UNKNOWN(0),

      /**
       * The current cell tower belongs to a safe environment
       */
        SAFE(1),

      /**
       * The current cell tower belongs to an alert environment, there is a
       * chance of a possible attack
       */
        ALERT(2),

      /**
       * The current cell tower belongs to a hostile environment, possible
       * attack identified
       */
        HOSTILE(3),

      /**
       * Cellular network service unsupported on the connected device.
       */
       SERVICE_UNSUPPORTED(-1);

      private final int value;

        private EnvironmentState(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }

      /**
       * Unknown codes map to UNKNOWN. -1 maps to SERVICE_UNSUPPORTED, which the handler sets
       * whenever analysis is -1.
       */
      public static EnvironmentState fromValue(int value) {
        for (EnvironmentState state : EnvironmentState.values()) {
          if (state.getValue() == value) {
            return state;
          }
        }
        return UNKNOWN;
      }
    }

    /*
     * cell tower interface for Cellular Monitor Service
     */
    public interface CellTower {

        /**
         * @return returns cell id of the current cell tower
         * */
        public int getCid();
        /**
         * @return returns mobile country code of the current cell tower
         * */
        public int getMcc();
        /**
         * @return returns mobile network code of the current cell tower
         * */
        public int getMnc();
        /**
         * @return returns physical cell id of the current cell tower
         * */
        public int getPid();
        /**
         * @return returns policy number of the current cell tower
         */
        public int getPolicy();
        /**
         * @return returns radio type of the current cell tower
         * */
        public int getRadio();
    }

    /**
     * This interface defines a Cellular Summary Report type produced by the CellularMonitorService.
     * It can provide the user with the summary report:
     * {@link CellularMonitorService#getSummaryReport()}.
     */
    public interface CellularSummaryReport {
        /**
         * The returned value signifies how many entries the analysis report contains.
         */
        public int getReportCounts();

        /**
         * idx is an int value that specifies the index of the table.
         * @return report type
         * -1 unsupported
         * 1  OVERALL Cumulative since installation
         * 2  Past second
         * 4  Past minute
         * 8  Past hour
         * 16 Past day
         * 32 Past week
         * 64 Past month
         */
        public int getReportType(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of malicious towers recorded
         */
        public float getMaliciousTowerPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of unknown threats recorded
         */
        public float getUnknownThreatPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of IMSI leak recorded
         */
        public float getIMSILeakPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of Imprisoner threats recorded
         */
        public float getImprisonerPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of DoS threats recorded
         */
        public float getDosPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of Downgrade threats recorded
         */
        public float getDowngradePercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of Location Tracker threats recorded
         */
        public float getLocationTrackerPercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of Attractive threats recorded
         */
        public float getAttractivePercent(int idx);

        /**
         * idx is an int value that specifies the index of the table.
         *
         * @return percent of Threats prevented recorded
         */
        public float getThreatPreventedPercent(int idx);
    }

    /**
     * Fields are raw integers: decode getAnalysis with CellularMonitorResult.fromValue and
     * getEnvState with EnvironmentState.fromValue.
     */
    public interface CellularMonitorReport {
        /**
         * @return version
         */
        public long getVersion();

        /**
         * @return score of analysis (0-100)
         */
        public int getScore();

        /**
         * @return result flags of the analysis
         * see CellularMonitorListener.CellularMonitorResult
         */
        public int getAnalysis();

        /**
         * @return current Environment State
         * see CellularMonitorListener.EnvironmentState
         */
        public int getEnvState();

        /**
         * @return tower of the current cell
         * see CellularMonitorListener.CellTower
         */
        public CellTower getTower();
    }
}

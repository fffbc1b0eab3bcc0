/*
 * Holds a fixed number of summary entries, each a report type plus nine float percentages, and
 * carries them across Binder as a Parcelable. The count constructor sizes the array once, and the
 * slots are then filled one by one through Populate_ICellularSummaryReport. The parcel constructor
 * instead rebuilds the count and all entries in one pass. writeToParcel and readFromParcel share
 * one layout: the count, then for each entry one int and nine floats in a fixed order, so the two
 * must change together. Getters that take an index return -1 for an index outside 0..count-1
 * instead of throwing.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.util.Log;

public class ICellularSummaryReport
  implements android.os.Parcelable, CellularMonitorListener.CellularSummaryReport
{
  /**
   * Required by Parcelable. ICellularMonitorServiceCallback's Stub calls createFromParcel after it
   * reads a nonzero presence flag.
   */
  public static final android.os.Parcelable.Creator<ICellularSummaryReport> CREATOR = new android.os.Parcelable.Creator<ICellularSummaryReport>()
  {
    public ICellularSummaryReport createFromParcel(android.os.Parcel parcel)
    {
      return new ICellularSummaryReport(parcel);
    }
    
    public ICellularSummaryReport[] newArray(int size)
    {
      return new ICellularSummaryReport[size];
    }
  };
  /**
   * Always equals reports.length, because only the constructors set either field and they set both
   * together.
   */
  private int reportCount;
  private SummaryReport[] reports;
  
  @androidx.annotation.Keep
  public ICellularSummaryReport(int count)
  {
    this.reportCount = count;
    // All slots start as null until Populate_ICellularSummaryReport fills them; a count of 0 gives
    // an empty report.
    this.reports = new SummaryReport[count];
  }
  
  public ICellularSummaryReport(android.os.Parcel parcel)
  {
    readFromParcel(parcel);
  }
  
  /**
   * Reads fields in exactly the order writeToParcel writes them: the count, then for each entry
   * the type int and the floats maliciousTower, unknownThreat, imsiLeak, imprisoner, dos,
   * downgrade, locationTracker, attractive and threatPrevented.
   */
  private void readFromParcel(android.os.Parcel parcel)
  {
    this.reportCount = parcel.readInt();
    this.reports = new SummaryReport[this.reportCount];
    int i = 0;
    while (i < this.reportCount)
    {
      int reportType = parcel.readInt();
      float maliciousTower = parcel.readFloat();
      float unknownThreat = parcel.readFloat();
      float imsiLeak = parcel.readFloat();
      float imprisoner = parcel.readFloat();
      float dos = parcel.readFloat();
      float downgrade = parcel.readFloat();
      float locationTracker = parcel.readFloat();
      float attractive = parcel.readFloat();
      float threatPrevented = parcel.readFloat();
      // The constructor arguments are positional, so they must match both this read order and
      // SummaryReport's parameter list.
      SummaryReport summaryReport = new SummaryReport(reportType, maliciousTower, unknownThreat, imsiLeak, imprisoner, dos, downgrade, locationTracker, attractive, threatPrevented);
      this.reports[i] = summaryReport;
      i += 1;
    }
  }
  
  /**
   * Builds an entry from the arguments and stores it at index, replacing any earlier entry there.
   * An index outside 0..reportCount-1 is logged and then dropped. Example: with a count of 3,
   * index 3 stores nothing, and getReportType(3) still returns -1.
   */
  @androidx.annotation.Keep
  public void Populate_ICellularSummaryReport(int index, int reportType, float maliciousTower, float unknownThreat, float imsiLeak, float imprisoner, float dos, float downgrade, float locationTracker, float attractive, float threatPrevented)
  {
    // The log records only index, type, attractive, locationTracker and the count; the other
    // percentages are not logged.
    StringBuilder logMessage = new StringBuilder();
    logMessage.append("index: ");
    logMessage.append(index);
    logMessage.append("report_type: ");
    logMessage.append(reportType);
    logMessage.append("attractive: ");
    logMessage.append(attractive);
    logMessage.append("location tracker: ");
    logMessage.append(locationTracker);
    logMessage.append("m_report_count: ");
    logMessage.append(this.reportCount);
    Log.d("Populate_ICellularSummaryReport", logMessage.toString());
    SummaryReport summaryReport = new SummaryReport(reportType, maliciousTower, unknownThreat, imsiLeak, imprisoner, dos, downgrade, locationTracker, attractive, threatPrevented);
    if ((index >= 0) && (index < this.reportCount)) {
      this.reports[index] = summaryReport;
    }
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * Example: with reportCount 2, index 1 returns entry 1's attractive value, while index 2 or -1
   * returns -1.0F. The other float getters follow the same pattern.
   */
  public float getAttractivePercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getAttractivePercent();
    }
    return -1.0F;
  }
  
  public float getDosPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getDosPercent();
    }
    return -1.0F;
  }
  
  public float getDowngradePercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getDowngradePercent();
    }
    return -1.0F;
  }
  
  public float getIMSILeakPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getIMSILeakPercent();
    }
    return -1.0F;
  }
  
  public float getImprisonerPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getImprisonerPercent();
    }
    return -1.0F;
  }
  
  public float getLocationTrackerPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getLocationTrackerPercent();
    }
    return -1.0F;
  }
  
  public float getMaliciousTowerPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getMaliciousTowerPercent();
    }
    return -1.0F;
  }
  
  /**
   * Returns the count fixed at construction, which includes slots not yet populated.
   */
  public int getReportCounts()
  {
    return this.reportCount;
  }
  
  /**
   * The return type is int, so the out-of-range marker here is -1 rather than -1.0F.
   */
  public int getReportType(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getReportType();
    }
    return -1;
  }
  
  public float getThreatPreventedPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getThreatPreventedPercent();
    }
    return -1.0F;
  }
  
  public float getUnknownThreatPercent(int index)
  {
    if ((index >= 0) && (index < this.reportCount)) {
      return this.reports[index].getUnknownThreatPercent();
    }
    return -1.0F;
  }
  
  /**
   * Writes 10 values per entry after the count. Example: a count of 2 gives 1 + 2 × 10 = 21
   * four-byte values, or 84 bytes. Every slot below the count is read, so each must hold an entry
   * before this is called.
   */
  public void writeToParcel(android.os.Parcel parcel, int flags)
  {
    parcel.writeInt(this.reportCount);
    int i = 0;
    while (i < this.reportCount)
    {
      parcel.writeInt(this.reports[i].getReportType());
      parcel.writeFloat(this.reports[i].getMaliciousTowerPercent());
      parcel.writeFloat(this.reports[i].getUnknownThreatPercent());
      parcel.writeFloat(this.reports[i].getIMSILeakPercent());
      parcel.writeFloat(this.reports[i].getImprisonerPercent());
      parcel.writeFloat(this.reports[i].getDosPercent());
      parcel.writeFloat(this.reports[i].getDowngradePercent());
      parcel.writeFloat(this.reports[i].getLocationTrackerPercent());
      parcel.writeFloat(this.reports[i].getAttractivePercent());
      parcel.writeFloat(this.reports[i].getThreatPreventedPercent());
      i += 1;
    }
  }
  
  /**
   * One summary entry: a report type and nine percentages, held as given and never changed.
   */
  private static class SummaryReport
  {
    private final int reportType;
    private final float maliciousTower;
    private final float unknownThreat;
    private final float imsiLeak;
    private final float imprisoner;
    private final float dos;
    private final float downgrade;
    private final float locationTracker;
    private final float attractive;
    private final float threatPrevented;
    
    /**
     * Takes its values in the same positional order the parcel uses, so swapping two float
     * arguments at a call site would silently swap two percentages.
     */
    SummaryReport(int reportType, float maliciousTower, float unknownThreat, float imsiLeak, float imprisoner, float dos, float downgrade, float locationTracker, float attractive, float threatPrevented)
    {
      this.reportType = reportType;
      this.maliciousTower = maliciousTower;
      this.unknownThreat = unknownThreat;
      this.imsiLeak = imsiLeak;
      this.imprisoner = imprisoner;
      this.dos = dos;
      this.downgrade = downgrade;
      this.locationTracker = locationTracker;
      this.attractive = attractive;
      this.threatPrevented = threatPrevented;
    }
    
    int getReportType()
    {
      return this.reportType;
    }
    
    float getMaliciousTowerPercent()
    {
      return this.maliciousTower;
    }
    
    float getUnknownThreatPercent()
    {
      return this.unknownThreat;
    }
    
    float getIMSILeakPercent()
    {
      return this.imsiLeak;
    }
    
    float getImprisonerPercent()
    {
      return this.imprisoner;
    }
    
    float getDosPercent()
    {
      return this.dos;
    }
    
    float getDowngradePercent()
    {
      return this.downgrade;
    }
    
    float getLocationTrackerPercent()
    {
      return this.locationTracker;
    }
    
    float getAttractivePercent()
    {
      return this.attractive;
    }
    
    float getThreatPreventedPercent()
    {
      return this.threatPrevented;
    }
  }
}

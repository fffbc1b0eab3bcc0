/*
 * Defines the callback channel a monitoring service uses to notify a client: scan started, a scan
 * report, a summary report, and a pair of ints for scan results. The side that receives a
 * registered callback binder gets a Proxy from Stub.asInterface. Each Proxy method packs its
 * arguments into a Parcel and sends it one-way. The client's Stub subclass receives the parcel in
 * onTransact, checks the interface token, rebuilds the arguments in the same order and calls its
 * own method. Report objects travel as a presence flag followed by the object's own parcel form,
 * so a null report arrives as null. A static default, which can be set only once, backs the
 * proxies when transact returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

public interface ICellularMonitorServiceCallback extends android.os.IInterface
{
  public void onScanReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport report)
    throws android.os.RemoteException;
  
  public void onScanResultsAvailable(int result, int score)
    throws android.os.RemoteException;
  
  public void onScanStart()
    throws android.os.RemoteException;
  
  public void onSummaryReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport report)
    throws android.os.RemoteException;
  
  /**
   * Base for the client's receiver. Its constructor attaches the object under DESCRIPTOR, so when
   * it is registered with a service in the same process, asInterface returns the object itself
   * rather than a Proxy.
   */
  static abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback";
    /**
     * These codes differ from ICellularMonitorService's numbering; for example, code 1 here is
     * onScanStart.
     */
    static final int TRANSACTION_onScanReportAvailable = 2;
    static final int TRANSACTION_onScanResultsAvailable = 4;
    static final int TRANSACTION_onScanStart = 1;
    static final int TRANSACTION_onSummaryReportAvailable = 3;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder gives null, and a local Stub is returned as is. Any other binder gets a new
     * Proxy on each call, so two calls with the same binder yield different Proxy objects whose
     * asBinder returns that same binder.
     */
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback asInterface(android.os.IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback))) {
        return (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Same rule as the service interface: a second call throws, and a null argument is refused
     * with false.
     */
    public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback impl)
    {
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    public android.os.IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
      throws android.os.RemoteException
    {
      // Shared slot for whichever report the branch decodes. It stays null when the sender's
      // presence flag is 0, and the cast then passes null to the method.
      Object report = null;
      if (code != TRANSACTION_onScanStart)
      {
        if (code != TRANSACTION_onScanReportAvailable)
        {
          if (code != TRANSACTION_onSummaryReportAvailable)
          {
            if (code != TRANSACTION_onScanResultsAvailable)
            {
              // 1598968902 is the interface descriptor query transaction
              if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
              }
              reply.writeString(DESCRIPTOR);
              return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // Java evaluates arguments left to right, so the first readInt fills first. This
            // matches the Proxy, which writes result and then score.
            onScanResultsAvailable(data.readInt(), data.readInt());
            return true;
          }
          data.enforceInterface(DESCRIPTOR);
          // Reads the presence flag the Proxy wrote. A nonzero flag means a summary report
          // follows, and ICellularSummaryReport.CREATOR builds it by reading its count and entries
          // from the rest of the parcel. A flag of 0 means no object follows.
          if (data.readInt() != 0) {
            report = com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport.CREATOR.createFromParcel(data);
          }
          onSummaryReportAvailable((com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport)report);
          return true;
        }
        data.enforceInterface(DESCRIPTOR);
        // Same flag-then-object format as the summary report above, but decoded with
        // ICellularMonitorReport's CREATOR.
        if (data.readInt() != 0) {
          report = com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport.CREATOR.createFromParcel(data);
        }
        onScanReportAvailable((com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport)report);
        return true;
      }
      data.enforceInterface(DESCRIPTOR);
      onScanStart();
      return true;
    }
    
    /**
     * Sending side of each callback. Every method is one-way, so transact returns without waiting
     * for the client's handler to run.
     */
    private static class Proxy implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback
    {
      /**
       * Fallback shared by every Proxy of this interface; it is set only through
       * Stub.setDefaultImpl.
       */
      public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback sDefaultImpl;
      private android.os.IBinder mRemote;
      
      Proxy(android.os.IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public android.os.IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public void onScanReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport report)
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Writes 1 followed by the report's own data, or just 0 for null. The Stub must read
          // this flag before the object data, or it would misread the fields.
          if (report != null)
          {
            data.writeInt(1);
            // Flags 0 selects the plain write mode, not the return-value mode.
            report.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // The fallback receives the original report reference, not a copy read back from the
          // parcel.
          if ((!this.mRemote.transact(Stub.TRANSACTION_onScanReportAvailable, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl().onScanReportAvailable(report);
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onScanResultsAvailable(int result, int score)
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(result);
          data.writeInt(score);
          if ((!this.mRemote.transact(Stub.TRANSACTION_onScanResultsAvailable, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl().onScanResultsAvailable(result, score);
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onScanStart()
        throws android.os.RemoteException
      {
        // Only the interface token is written; the Stub reads nothing after checking it.
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if ((!this.mRemote.transact(Stub.TRANSACTION_onScanStart, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl().onScanStart();
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onSummaryReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport report)
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Example: for a summary report with 2 entries, the flag is followed by one count int
          // and 2 × 10 entry values, 21 four-byte values in all. The Stub's CREATOR then reads
          // exactly that much.
          if (report != null)
          {
            data.writeInt(1);
            report.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if ((!this.mRemote.transact(Stub.TRANSACTION_onSummaryReportAvailable, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.getDefaultImpl().onSummaryReportAvailable(report);
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
  
  /**
   * Does nothing for every callback and has no binder. It can serve as the fallback passed to
   * Stub.setDefaultImpl.
   */
  public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback
  {
    public android.os.IBinder asBinder()
    {
      return null;
    }
    
    public void onScanReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorReport report)
      throws android.os.RemoteException
    {
    }
    
    public void onScanResultsAvailable(int result, int score)
      throws android.os.RemoteException
    {
    }
    
    public void onScanStart()
      throws android.os.RemoteException
    {
    }
    
    public void onSummaryReportAvailable(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularSummaryReport report)
      throws android.os.RemoteException
    {
    }
  }
}

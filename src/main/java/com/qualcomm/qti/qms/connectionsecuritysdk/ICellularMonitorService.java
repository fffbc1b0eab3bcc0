/*
 * Defines a Binder interface through which a client registers or unregisters a callback object
 * with a monitoring service and asks it for a summary report, plus the Stub and Proxy that carry
 * those three calls between processes. A client turns an IBinder into this interface with
 * Stub.asInterface. Each Proxy method writes the interface token, and any callback binder, into a
 * Parcel and sends it one-way, so the caller gets nothing back. On the receiving side,
 * Stub.onTransact checks the token, unpacks the callback and calls the service's own
 * implementation. A static default implementation, which can be set only once, backs the proxies
 * when transact returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

public interface ICellularMonitorService extends android.os.IInterface
{
  /**
   * Sends the callback's binder to the service; a null callback goes as a null binder and reaches
   * the service's method as null.
   */
  public void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
    throws android.os.RemoteException;
  
  /**
   * The call carries only the interface token and, being one-way, returns nothing to the caller.
   */
  public void summaryReport()
    throws android.os.RemoteException;
  
  public void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
    throws android.os.RemoteException;
  
  /**
   * Base class for the service side: a subclass implements the three methods and hands itself out
   * as an IBinder. The constructor attaches the object under DESCRIPTOR so that asInterface in the
   * same process can find it.
   */
  static abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService
  {
    /**
     * This string is the interface token. Proxies write it first in every parcel, and
     * enforceInterface on the receiving side rejects a parcel carrying a different token.
     */
    private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService";
    /**
     * These codes are part of the wire contract.
     */
    static final int TRANSACTION_registerCallback = 1;
    /**
     * The wire codes do not follow declaration order: summaryReport is 3 and unregisterCallback is
     * 2. Sender and receiver must keep the same numbers.
     */
    static final int TRANSACTION_summaryReport = 3;
    static final int TRANSACTION_unregisterCallback = 2;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Returns null for a null binder. If the binder is a Stub in this process, queryLocalInterface
     * returns that object and calls reach it directly without parceling. Any other binder is
     * wrapped in a new Proxy on each call.
     */
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService asInterface(android.os.IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService))) {
        return (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Fills the single fallback slot shared by every Proxy of this interface. A second call throws
     * even when the previous value is the same object. A null argument leaves the slot empty and
     * returns false.
     */
    public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService impl)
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
    
    /**
     * Dispatches on the transaction code. Each handled case first checks the interface token, then
     * calls the subclass's method and returns true without writing a reply, since the one-way
     * proxies never read one. Any other code goes to Binder.onTransact.
     */
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
      throws android.os.RemoteException
    {
      if (code != TRANSACTION_registerCallback)
      {
        if (code != TRANSACTION_unregisterCallback)
        {
          if (code != TRANSACTION_summaryReport)
          {
            // 1598968902 is the interface descriptor query transaction
            if (code != INTERFACE_TRANSACTION) {
              return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(DESCRIPTOR);
            return true;
          }
          data.enforceInterface(DESCRIPTOR);
          summaryReport();
          return true;
        }
        data.enforceInterface(DESCRIPTOR);
        unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.asInterface(data.readStrongBinder()));
        return true;
      }
      data.enforceInterface(DESCRIPTOR);
      // readStrongBinder returns the binder the client wrote. Stub.asInterface turns it into a
      // callback proxy, or into null when the client sent null.
      registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback.Stub.asInterface(data.readStrongBinder()));
      return true;
    }
    
    private static class Proxy implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService
    {
      /**
       * Static, so one fallback serves every Proxy instance; it is written only through
       * Stub.setDefaultImpl.
       */
      public static com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService sDefaultImpl;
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
      
      public void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
        throws android.os.RemoteException
      {
        // The parcel comes from a pool, and the finally block returns it whether transact succeeds
        // or throws.
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          android.os.IBinder callbackBinder;
          if (callback != null) {
            callbackBinder = callback.asBinder();
          } else {
            callbackBinder = null;
          }
          data.writeStrongBinder(callbackBinder);
          // FLAG_ONEWAY makes the call one-way: the reply is null and transact does not wait. The
          // default implementation runs only when transact returns false, and only if one is set.
          if ((!this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl().registerCallback(callback);
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void summaryReport()
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Same one-way send as registerCallback, but the token is the whole payload.
          if ((!this.mRemote.transact(Stub.TRANSACTION_summaryReport, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl().summaryReport();
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          android.os.IBinder callbackBinder;
          if (callback != null) {
            callbackBinder = callback.asBinder();
          } else {
            callbackBinder = null;
          }
          data.writeStrongBinder(callbackBinder);
          // Matches registerCallback except for the transaction code, which makes the Stub route
          // the binder to unregisterCallback instead.
          if ((!this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService.Stub.getDefaultImpl().unregisterCallback(callback);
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
   * No-op implementation: every method does nothing and asBinder returns null. It can be handed to
   * Stub.setDefaultImpl as a fallback that silently drops calls.
   */
  public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorService
  {
    public android.os.IBinder asBinder()
    {
      return null;
    }
    
    public void registerCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
      throws android.os.RemoteException
    {
    }
    
    public void summaryReport()
      throws android.os.RemoteException
    {
    }
    
    public void unregisterCallback(com.qualcomm.qti.qms.connectionsecuritysdk.ICellularMonitorServiceCallback callback)
      throws android.os.RemoteException
    {
    }
  }
}

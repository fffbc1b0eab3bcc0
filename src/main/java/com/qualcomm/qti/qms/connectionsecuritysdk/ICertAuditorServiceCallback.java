/*
 * Defines a three-method callback channel over Binder: a connection status int, a scan-start
 * signal, and a result code paired with a float value, each sent one-way. A holder of the callback
 * binder gets a Proxy from Stub.asInterface. Each Proxy method writes the interface token and its
 * primitive arguments. The receiving Stub checks the token, reads the arguments back in the same
 * order and calls its subclass's method. No objects are sent, so every call decodes to plain ints
 * and floats. A static default, which can be set only once, backs the proxies when transact
 * returns false.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

public interface ICertAuditorServiceCallback extends android.os.IInterface
{
  public void onConnectionStatusUpdate(int status)
    throws android.os.RemoteException;
  
  public void onScanResultsAvailable(int result, float value)
    throws android.os.RemoteException;
  
  public void onScanStart()
    throws android.os.RemoteException;
  
  /**
   * Receiving-side base class. The constructor attaches the object under DESCRIPTOR so that
   * asInterface in the same process returns it directly.
   */
  static abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback";
    /**
     * Here onScanStart is code 2, while ICellularMonitorServiceCallback uses 1 for it.
     */
    static final int TRANSACTION_onConnectionStatusUpdate = 1;
    static final int TRANSACTION_onScanResultsAvailable = 3;
    static final int TRANSACTION_onScanStart = 2;
    
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Null stays null, and a local Stub is returned directly. Any other binder is wrapped in a
     * fresh Proxy.
     */
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback asInterface(android.os.IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      android.os.IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback))) {
        return (com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback)localInterface;
      }
      return new Proxy(binder);
    }
    
    public static com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Throws if a default is already set and refuses null with false. Otherwise it stores the
     * value for all proxies of this interface.
     */
    public static boolean setDefaultImpl(com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback impl)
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
     * Tests codes 1, 2 and 3 in turn. Each handled call verifies the token, dispatches, and
     * returns true without writing a reply.
     */
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
      throws android.os.RemoteException
    {
      if (code != TRANSACTION_onConnectionStatusUpdate)
      {
        if (code != TRANSACTION_onScanStart)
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
          // The int is read before the float, matching the Proxy, which writes result and then
          // value. Reading them in the other order would treat the float's bits as the int.
          onScanResultsAvailable(data.readInt(), data.readFloat());
          return true;
        }
        data.enforceInterface(DESCRIPTOR);
        onScanStart();
        return true;
      }
      data.enforceInterface(DESCRIPTOR);
      // The status int is passed through unchanged; the code here gives it no meaning.
      onConnectionStatusUpdate(data.readInt());
      return true;
    }
    
    private static class Proxy implements com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback
    {
      public static com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback sDefaultImpl;
      /**
       * Binder that receives every transaction from this Proxy; asBinder returns it.
       */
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
      
      public void onConnectionStatusUpdate(int status)
        throws android.os.RemoteException
      {
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(status);
          // FLAG_ONEWAY makes the call one-way with no reply. The fallback is used only when transact
          // returns false and a default is set.
          if ((!this.mRemote.transact(Stub.TRANSACTION_onConnectionStatusUpdate, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl().onConnectionStatusUpdate(status);
            return;
          }
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onScanResultsAvailable(int result, float value)
        throws android.os.RemoteException
      {
        // The parcel is taken from the pool and recycled in finally on every path, including when
        // transact throws a RemoteException.
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(result);
          data.writeFloat(value);
          if ((!this.mRemote.transact(Stub.TRANSACTION_onScanResultsAvailable, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl().onScanResultsAvailable(result, value);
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
        android.os.Parcel data = android.os.Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Only the interface token is sent; the Stub reads nothing after checking it.
          if ((!this.mRemote.transact(Stub.TRANSACTION_onScanStart, data, null, android.os.IBinder.FLAG_ONEWAY)) && (com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl() != null))
          {
            com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback.Stub.getDefaultImpl().onScanStart();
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
   * The three callbacks do nothing and asBinder returns null. This suits Stub.setDefaultImpl as a
   * fallback that drops calls transact did not deliver.
   */
  public static class Default implements com.qualcomm.qti.qms.connectionsecuritysdk.ICertAuditorServiceCallback
  {
    public android.os.IBinder asBinder()
    {
      return null;
    }
    
    public void onConnectionStatusUpdate(int status)
      throws android.os.RemoteException
    {
    }
    
    public void onScanResultsAvailable(int result, float value)
      throws android.os.RemoteException
    {
    }
    
    public void onScanStart()
      throws android.os.RemoteException
    {
    }
  }
}

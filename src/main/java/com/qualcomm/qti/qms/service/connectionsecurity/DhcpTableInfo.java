/*
 * Holds one string and seven int values given to the constructor and returns each one unchanged
 * from its getter. Nothing writes the fields afterwards, and @Keep stops code shrinking from
 * removing the class.
 */
package com.qualcomm.qti.qms.service.connectionsecurity;

import androidx.annotation.Keep;

@Keep
public class DhcpTableInfo {
    private String mDnsSearchDomains;
    private int mDns1;
    private int mDns2;
    private int mGateway;
    private int mIpAddress;
    private int mLeaseDuration;
    private int mNetmask;
    private int mServerAddress;

    /**
     * No argument is checked, so a null DnsSearchDomains or a zero int is stored as given.
     * getDnsSearchDomains then returns that null.
     */
    public DhcpTableInfo(String DnsSearchDomains, int Dns1, int Dns2, int Gateway,
                         int IpAddress, int LeaseDuration, int Netmask, int ServerAddress)
    {
        this.mDnsSearchDomains = DnsSearchDomains;
        this.mDns1 = Dns1;
        this.mDns2 = Dns2;
        this.mGateway = Gateway;
        this.mIpAddress = IpAddress;
        this.mLeaseDuration = LeaseDuration;
        this.mNetmask = Netmask;
        this.mServerAddress = ServerAddress;
    }

    public int getDns1() {
        return mDns1;
    }

    public int getDns2() {
        return mDns2;
    }

    public String getDnsSearchDomains() {
        return mDnsSearchDomains;
    }

    public int getGateway() {
        return mGateway;
    }

    public int getIpAddress() {
        return mIpAddress;
    }

    public int getLeaseDuration() {
        return mLeaseDuration;
    }

    public int getNetmask() {
        return mNetmask;
    }

    public int getServerAddress() {
        return mServerAddress;
    }
}

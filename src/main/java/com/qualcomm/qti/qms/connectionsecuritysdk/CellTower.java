/*
 * Holds one cell tower's identifiers and settings as an immutable value, with equality and hashing
 * keyed on cell id, country code and network code only.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import androidx.annotation.Keep;

public class CellTower implements CellularMonitorListener.CellTower {

    private int pid;
    private int mcc;
    private int mnc;
    private int cid;
    private int radio;
    private int policy;

    @Keep
    public CellTower(int pid, int mcc, int mnc, int cid, int radio,
        int policy) {
      this.pid = pid;
      this.mcc = mcc;
      this.mnc = mnc;
      this.cid = cid;
      this.radio = radio;
      this.policy = policy;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null || obj.getClass() != this.getClass()) {
        return false;
      }

      CellTower tower = (CellTower)obj;

      // pid, radio and policy are ignored, so two towers that differ only in physical cell id
      // compare equal. getClass also keeps a subclass instance from equalling a CellTower.
      return tower.getCid() == cid && tower.getMcc() == mcc && tower.getMnc() == mnc;
    }

    @Override
    public int getCid() {
      return cid;
    }

    @Override
    public int getMcc() {
      return mcc;
    }

    @Override
    public int getMnc() {
      return mnc;
    }

    @Override
    public int getPid() {
      return pid;
    }

    @Override
    public int getPolicy() {
      return policy;
    }

    @Override
    public int getRadio() {
      return radio;
    }

    @Override
    public int hashCode() {
      // Uses the same three fields as equals. For cid=1, mcc=2, mnc=3: (31+1)*31+2 = 994, then
      // 994*31+3 = 30817.
      int result = 1;
      result = 31 * result + cid;
      result = 31 * result + mcc;
      result = 31 * result + mnc;
      return result;
    }
  }

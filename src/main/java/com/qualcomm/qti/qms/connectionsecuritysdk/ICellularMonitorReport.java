/*
 * Parcelable report from the cellular monitor holding score, analysis and environment-state codes,
 * the cell tower concerned and a version. writeToParcel flattens the tower into six ints, and
 * readFromParcel reads them back in the same order to build a new CellTower with those values.
 * CREATOR drives the Parcel-based constructor to rebuild reports on the receiving side.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

public class ICellularMonitorReport implements Parcelable, CellularMonitorListener.CellularMonitorReport {
    private int score;

    @Override
    public int getScore() {
        return score;
    }

    private int analysis;

    @Override
    public int getAnalysis() {
        return analysis;
    }

    private int envState;

    @Override
    public int getEnvState() {
        return envState;
    }

    private CellTower tower;

    @Override
    public CellTower getTower() {
        return tower;
    }

    private long version;

    @Override
    public long getVersion() {
        return version;
    }

    /**
     * Keep stops code shrinkers from removing or renaming this constructor; this overload sets the
     * version to 0.
     */
    @Keep
    public ICellularMonitorReport(int score, int analysis, int envState, CellTower tower) {
        this(score, analysis, envState, tower, 0);
    }

    @Keep
    public ICellularMonitorReport(int score, int analysis, int envState, CellTower tower, long version) {
        this.score = score;
        this.envState = envState;
        this.tower = tower;
        this.analysis = analysis;
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(score);
        dest.writeInt(analysis);
        dest.writeInt(envState);
        // tower is dereferenced without a null check, so a report with a null tower cannot be
        // written.
        dest.writeInt(tower.getPid());
        dest.writeInt(tower.getMcc());
        dest.writeInt(tower.getMnc());
        dest.writeInt(tower.getCid());
        dest.writeInt(tower.getRadio());
        dest.writeInt(tower.getPolicy());
        // The version is written last, as a long, and read last.
        dest.writeLong(this.version);
    }

    private void readFromParcel(Parcel source) {
        this.score = source.readInt();
        this.analysis = source.readInt();
        this.envState = source.readInt();
        // The read order pid, mcc, mnc, cid, radio, policy must mirror the writes, since the
        // Parcel carries no field names.
        int temp_pid = source.readInt();
        int temp_mcc = source.readInt();
        int temp_mnc = source.readInt();
        int temp_cid = source.readInt();
        int temp_radio = source.readInt();
        int temp_policy = source.readInt();
        this.tower = new CellTower(temp_pid, temp_mcc, temp_mnc, temp_cid, temp_radio, temp_policy);
        this.version = source.readLong();
    }

    public ICellularMonitorReport(Parcel source) {
        this.readFromParcel(source);
    }

    public final static Parcelable.Creator<ICellularMonitorReport> CREATOR
            = new Parcelable.Creator<ICellularMonitorReport>() {
        @Override
        public ICellularMonitorReport createFromParcel(Parcel source) {
            return new ICellularMonitorReport(source);
        }

        @Override
        public ICellularMonitorReport[] newArray(int size) {
            return new ICellularMonitorReport[size];
        }
    };
}

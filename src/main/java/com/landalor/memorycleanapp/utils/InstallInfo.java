/*
 * Pairs a package name with its install time, and orders instances by that time, so sorting puts
 * the oldest install first. compareTo calls Long.compareTo, so a null installTime on either side
 * throws NullPointerException.
 */
package com.landalor.memorycleanapp.utils;

public class InstallInfo implements Comparable<InstallInfo> {
    public String packageName;
    public Long installTime;

    public InstallInfo(String packageName, Long installTime) {
        this.packageName = packageName;
        this.installTime = installTime;
    }

    @Override
    public int compareTo(InstallInfo another) {
        return installTime.compareTo(another.installTime);
    }

    @Override
    public String toString() {
        return "InstallInfo{" +
                "packageName='" + packageName + '\'' +
                ", installTime=" + installTime +
                '}';
    }
}

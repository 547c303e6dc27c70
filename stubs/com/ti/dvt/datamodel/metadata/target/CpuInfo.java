/* Stand-in for the data-model library's target CPU description (stubs/). */
package com.ti.dvt.datamodel.metadata.target;

/** Describes one CPU of the target. */
public class CpuInfo {
    private final int index;
    private String name;
    private int cpuFamily;
    private int cpuSubFamily;

    public CpuInfo(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCpuFamily(int cpuFamily) {
        this.cpuFamily = cpuFamily;
    }

    public void setCpuSubFamily(int cpuSubFamily) {
        this.cpuSubFamily = cpuSubFamily;
    }
}

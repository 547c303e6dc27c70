/* Stand-in for the data-model library's store of target CPU descriptions (stubs/). */
package com.ti.dvt.datamodel.metadata.target;

import java.util.ArrayList;
import java.util.List;

/** Holds the CPUs known for the current target. */
public class EndpointInfoStore {
    private final List<CpuInfo> cpuInfos = new ArrayList<>();

    public synchronized void clear() {
        cpuInfos.clear();
    }

    public synchronized void add(CpuInfo info) {
        cpuInfos.add(info);
    }

    /** A copy of the stored CPU descriptions. */
    public synchronized List<CpuInfo> getCpuInfos() {
        return new ArrayList<>(cpuInfos);
    }
}

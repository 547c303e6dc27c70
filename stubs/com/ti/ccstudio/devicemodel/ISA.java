/* Stand-in (stubs/) for the IDE's device model: the installed instruction sets, named by the setting energytrace.isa. */
package com.ti.ccstudio.devicemodel;

import java.util.LinkedHashSet;
import java.util.Set;

public class ISA {

    private final String name;

    private ISA(String name) {
        this.name = name;
    }

    /** One ISA per name in energytrace.isa (comma separated, default "MSP430,MSP432"). */
    public static Set<ISA> getInstances() {
        Set<String> names = new LinkedHashSet<String>();
        for (String name : System.getProperty("energytrace.isa", "MSP430,MSP432").split(",")) {
            name = name.trim();
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        Set<ISA> isas = new LinkedHashSet<ISA>();
        for (String name : names) {
            isas.add(new ISA(name));
        }
        return isas;
    }

    public String getName() {
        return name;
    }
}

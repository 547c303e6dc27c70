/* Stand-in (stubs/) for the debugger's properties engine: numeric properties kept per target. */
package com.ti.debug.engine.cce;

import com.ti.debug.properties.IDebugProperties;
import com.ti.debug.properties.IDebugPropertiesManager;
import com.ti.debug.properties.INumericProperty;

import java.util.HashMap;
import java.util.Map;

public class CCEPropertiesEngine {

    // One manager for the whole debugger, so a property set once is seen by later callers.
    private static final Manager MANAGER = new Manager();

    private CCEPropertiesEngine() {
    }

    public static IDebugPropertiesManager createInstance() {
        return MANAGER;
    }

    private static class Manager implements IDebugPropertiesManager {

        private final Map<String, Properties> targets = new HashMap<String, Properties>();

        @Override
        public synchronized IDebugProperties getDebugProperties(String target, String isa) {
            return targets.computeIfAbsent(target, t -> new Properties());
        }
    }

    private static class Properties implements IDebugProperties {

        private final Map<String, NumericProperty> properties = new HashMap<String, NumericProperty>();

        @Override
        public synchronized Object getProperty(String name) {
            return properties.computeIfAbsent(name, n -> new NumericProperty());
        }
    }

    private static class NumericProperty implements INumericProperty {

        private volatile long value = 0;

        @Override
        public void setCurValue(long value) {
            this.value = value;
        }

        @Override
        public long getCurValue() {
            return value;
        }
    }
}

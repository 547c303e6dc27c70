/* Stand-in for the data-visualisation graph renderer (stubs/): keeps what it is given and
   draws nothing. */
package com.ti.dvt.datamodel.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A named graph holding points, an x range span and string properties. Thread-safe. */
public class Graph {
    private final String name;
    private double xRangeSpan;
    private final Map<String, String> properties = new HashMap<>();
    private final List<double[]> points = new ArrayList<>();

    public Graph(String name) {
        this.name = name;
    }

    public synchronized void setXRangeSpan(double span) {
        this.xRangeSpan = span;
    }

    public synchronized double getXRangeSpan() {
        return xRangeSpan;
    }

    public synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public synchronized String getProperty(String key) {
        return properties.get(key);
    }

    public synchronized void addPoint(double x, double y) {
        points.add(new double[] {x, y});
    }

    /** The last point added as {x, y}, or null when there is none. */
    public synchronized double[] getLastPoint() {
        return points.isEmpty() ? null : points.get(points.size() - 1).clone();
    }

    /** Removes all points. */
    public synchronized void clear() {
        points.clear();
    }
}
